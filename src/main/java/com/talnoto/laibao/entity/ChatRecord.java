/*
 * A Parcelable chat note that Gson fills from JSON by field name, with ScenID also taking the
 * oScenID key. The parcel is written as four ints then two strings, and the Parcel constructor
 * reads them back in exactly that order. Changing one side without the other shifts every later
 * field. createtime stays a string, and other code parses it into time.
 */
package com.talnoto.laibao.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One chat note: iAccID sent it to oAccID about the media ScenID. createtime is
 * yyyy/MM/dd HH:mm:ss, as DataUtil.getlong reads it.
 */
public class ChatRecord implements Parcelable {

	private int guid;
	private int iAccID;
	private int oAccID;
	/**
	 * ChatFromMediaActivity names the media ScenID, ChatActivity oScenID; either key fills it.
	 */
	@SerializedName(value = "ScenID", alternate = {"oScenID"})
	private int ScenID;
	private String data;
	private String createtime;

	public int getGuid() {
		return guid;
	}

	public void setGuid(int guid) {
		this.guid = guid;
	}

	public int getIAccID() {
		return iAccID;
	}

	public void setIAccID(int iAccID) {
		this.iAccID = iAccID;
	}

	public int getOAccID() {
		return oAccID;
	}

	public void setOAccID(int oAccID) {
		this.oAccID = oAccID;
	}

	public int getScenID() {
		return ScenID;
	}

	public void setScenID(int scenID) {
		ScenID = scenID;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order guid, iAccID, oAccID, ScenID, data, createtime must match the reads in the
		// Parcel constructor.
		dest.writeInt(this.guid);
		dest.writeInt(this.iAccID);
		dest.writeInt(this.oAccID);
		dest.writeInt(this.ScenID);
		dest.writeString(this.data);
		dest.writeString(this.createtime);
	}

	/**
	 * Gson uses this no-argument constructor when it builds a record from JSON.
	 */
	public ChatRecord() {
	}

	protected ChatRecord(Parcel in) {
		this.guid = in.readInt();
		this.iAccID = in.readInt();
		this.oAccID = in.readInt();
		this.ScenID = in.readInt();
		this.data = in.readString();
		this.createtime = in.readString();
	}

	/**
	 * Parcelable readers such as getParcelableExtra rebuild records through CREATOR, which
	 * delegates to the protected Parcel constructor.
	 */
	public static final Creator<ChatRecord> CREATOR = new Creator<ChatRecord>() {
		@Override
		public ChatRecord createFromParcel(Parcel source) {
			return new ChatRecord(source);
		}

		@Override
		public ChatRecord[] newArray(int size) {
			return new ChatRecord[size];
		}
	};
}
