/*
 * A parcelable record of three ints plus the guid, name and description inherited from BaseEntity.
 * writeToParcel and the Parcel constructor must move the six values in the same order, and CREATOR
 * lets Android rebuild the object from a parcel.
 */
package com.talnoto.laibao.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ArCollect extends BaseEntity implements Parcelable {
	
	private int artype;
	private int amount;
	private int pincount;

	public int getArtype() {
		return artype;
	}

	public void setArtype(int artype) {
		this.artype = artype;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getPincount() {
		return pincount;
	}

	public void setPincount(int pincount) {
		this.pincount = pincount;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.artype);
		dest.writeInt(this.amount);
		dest.writeInt(this.pincount);
		dest.writeInt(this.guid);
		dest.writeString(this.sname);
		dest.writeString(this.description);
	}
	
	public ArCollect() {
		super();
	}

	protected ArCollect(Parcel in) {
		this.artype = in.readInt();
		this.amount = in.readInt();
		this.pincount = in.readInt();
		this.guid = in.readInt();
		this.sname = in.readString();
		this.description = in.readString();
	}

	public static final Creator<ArCollect> CREATOR = new Creator<ArCollect>() {
		@Override
		public ArCollect createFromParcel(Parcel source) {
			return new ArCollect(source);
		}

		@Override
		public ArCollect[] newArray(int size) {
			return new ArCollect[size];
		}
	};
}
