/*
 * Base holder of an int guid, a name and a description; the fields are package-private so
 * subclasses in this package can set them directly while parceling.
 */
package com.talnoto.laibao.entity;

public class BaseEntity {
	
	int guid;
	String sname;
	String description;
	
	public int getGuid() {
		return guid;
	}
	public void setGuid(int guid) {
		this.guid = guid;
	}
	public String getSname() {
		return sname;
	}
	public void setSname(String sname) {
		this.sname = sname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof BaseEntity) {
			BaseEntity that = (BaseEntity) o;

			if (guid != that.guid) return false;
			if (sname != null ? !sname.equals(that.sname) : that.sname != null) return false;
			return description != null ? description.equals(that.description) : that.description == null;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = guid;
		result = 31 * result + (sname != null ? sname.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		return result;
	}
}
