/*
 * Parcelable friend record holding three int ids, a nickname, a creation-time string and three
 * flags. Parceling writes the fields in one fixed order, and the Parcel constructor reads them
 * back in that same order, storing each boolean as one byte. Identity, for equals and hashCode,
 * depends only on the three ids.
 */
package com.talnoto.laibao.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Friend implements Parcelable {
	
	private int guid;
	private int iGuid;
	private int oGuid;
	private boolean sex;
	private String nickname;
	private boolean status;
	private String createtime;
	private boolean isGotMessage;

	public int getGuid() {
		return guid;
	}

	public void setGuid(int guid) {
		this.guid = guid;
	}

	public int getIGuid() {
		return iGuid;
	}

	public void setIGuid(int iGuid) {
		this.iGuid = iGuid;
	}

	public int getOGuid() {
		return oGuid;
	}

	public void setOGuid(int oGuid) {
		this.oGuid = oGuid;
	}

	public boolean isSex() {
		return sex;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public boolean isGotMessage() {
		return isGotMessage;
	}

	public void setGotMessage(boolean gotMessage) {
		isGotMessage = gotMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.guid);
		dest.writeInt(this.iGuid);
		dest.writeInt(this.oGuid);
		dest.writeString(this.nickname);
		// Booleans are written as byte 1 or 0, and the reader treats any non-zero byte as true.
		dest.writeByte(this.status ? (byte) 1 : (byte) 0);
		dest.writeByte(this.sex ? (byte) 1 : (byte) 0);
		dest.writeString(this.createtime);
		dest.writeByte(this.isGotMessage ? (byte) 1 : (byte) 0);
	}

	public Friend() {
	}

	protected Friend(Parcel in) {
		this.guid = in.readInt();
		this.iGuid = in.readInt();
		this.oGuid = in.readInt();
		this.nickname = in.readString();
		this.status = in.readByte() != 0;
		this.sex = in.readByte() != 0;
		this.createtime = in.readString();
		this.isGotMessage = in.readByte() != 0;
	}

	public static final Creator<Friend> CREATOR = new Creator<Friend>() {
		@Override
		public Friend createFromParcel(Parcel source) {
			return new Friend(source);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof Friend) {
			Friend friend = (Friend) o;

			if (guid != friend.guid) return false;
			if (iGuid != friend.iGuid) return false;
			return oGuid == friend.oGuid;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = guid;
		result = 31 * result + iGuid;
		result = 31 * result + oGuid;
		return result;
	}
}
