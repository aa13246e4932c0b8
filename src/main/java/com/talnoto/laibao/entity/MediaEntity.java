package com.talnoto.laibao.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media (脸书) page. status: 1 on the map with a scene photo, 2 on the map without one, 0 or 4
 * not on the map. newMessage counts unread chat messages on the client; the server does not send it.
 */
public class MediaEntity extends LocationEntity implements Parcelable {

	private int status;
	private int newMessage;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNewMessage() {
		return newMessage;
	}

	public void setNewMessage(int newMessage) {
		this.newMessage = newMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.status);
		dest.writeInt(this.newMessage);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.latitude);
		dest.writeInt(this.AccountID);
		dest.writeInt(this.guid);
		dest.writeString(this.sname);
		dest.writeString(this.description);
	}

	public MediaEntity() {
	}

	protected MediaEntity(Parcel in) {
		this.status = in.readInt();
		this.newMessage = in.readInt();
		this.longitude = in.readDouble();
		this.latitude = in.readDouble();
		this.AccountID = in.readInt();
		this.guid = in.readInt();
		this.sname = in.readString();
		this.description = in.readString();
	}

	public static final Creator<MediaEntity> CREATOR = new Creator<MediaEntity>() {
		@Override
		public MediaEntity createFromParcel(Parcel source) {
			return new MediaEntity(source);
		}

		@Override
		public MediaEntity[] newArray(int size) {
			return new MediaEntity[size];
		}
	};
}
