/*
 * Plain holder for a login result: an int guid, a session string and an int acter.
 */
package com.talnoto.laibao.entity;

public class LoginEntity {
	
	private int guid;
	private String session;
	private int acter;
	
	public int getGuid() {
		return guid;
	}
	public void setGuid(int guid) {
		this.guid = guid;
	}
	public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}
	public int getActer() {
		return acter;
	}
	public void setActer(int acter) {
		this.acter = acter;
	}
	@Override
	public String toString() {
		return "LoginEntity{" +
				"guid=" + guid +
				", session='" + session + '\'' +
				", acter=" + acter +
				'}';
	}
}
