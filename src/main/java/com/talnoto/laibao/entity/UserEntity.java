/*
 * A plain account profile holder with getters and setters and no logic of its own. Fields start as
 * 0, false or null until they are set. If Gson fills it, JSON keys must match these field names
 * exactly, since Gson maps by field name by default.
 */
package com.talnoto.laibao.entity;

/**
 * An Account row. sex: true is male.
 */
public class UserEntity {

	private int guid;
	private String nickname;
	private boolean sex;
	private String address;
	private String email;
	private String webhost;

	public int getGuid() {
		return guid;
	}

	public void setGuid(int guid) {
		this.guid = guid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isSex() {
		return sex;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebhost() {
		return webhost;
	}

	public void setWebhost(String webhost) {
		this.webhost = webhost;
	}
}
