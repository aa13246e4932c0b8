/*
 * Parcelable item that carries its own type, lifecycle, scene, action, product, creation time,
 * status and oAccID alongside the coordinates, AccountID, guid, name and description inherited
 * from LocationEntity and BaseEntity. writeToParcel flattens all fourteen values, and the Parcel
 * constructor restores them in the identical order. The class does not override equals or
 * hashCode, so comparisons use LocationEntity's versions and ignore every field declared here.
 */
package com.talnoto.laibao.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GoodsEntity extends LocationEntity implements Parcelable {

	private int artype;
	private int lifecycle;
	private int ScenesID;
	private int ActionID;
	private int ProductID;
	private long createtime;
	private int status;
	private int oAccID;

	public int getArtype() {
		return artype;
	}

	public void setArtype(int artype) {
		this.artype = artype;
	}

	public int getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(int lifecycle) {
		this.lifecycle = lifecycle;
	}

	public int getScenesID() {
		return ScenesID;
	}

	public void setScenesID(int scenesID) {
		ScenesID = scenesID;
	}

	public int getActionID() {
		return ActionID;
	}

	public void setActionID(int actionID) {
		ActionID = actionID;
	}

	public int getProductID() {
		return ProductID;
	}

	public void setProductID(int productID) {
		ProductID = productID;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setoAccID(int oAccID) {
		this.oAccID = oAccID;
	}

	public int getoAccID() {
		return oAccID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.artype);
		dest.writeInt(this.lifecycle);
		dest.writeInt(this.ScenesID);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.latitude);
		dest.writeInt(this.ActionID);
		dest.writeInt(this.AccountID);
		dest.writeInt(this.ProductID);
		dest.writeLong(this.createtime);
		dest.writeInt(this.status);
		dest.writeInt(this.oAccID);
		dest.writeInt(this.guid);
		dest.writeString(this.sname);
		dest.writeString(this.description);
	}

	public GoodsEntity() {
	}

	protected GoodsEntity(Parcel in) {
		this.artype = in.readInt();
		this.lifecycle = in.readInt();
		this.ScenesID = in.readInt();
		this.longitude = in.readDouble();
		this.latitude = in.readDouble();
		this.ActionID = in.readInt();
		this.AccountID = in.readInt();
		this.ProductID = in.readInt();
		this.createtime = in.readLong();
		this.status = in.readInt();
		this.oAccID = in.readInt();
		this.guid = in.readInt();
		this.sname = in.readString();
		this.description = in.readString();
	}

	public static final Creator<GoodsEntity> CREATOR = new Creator<GoodsEntity>() {
		@Override
		public GoodsEntity createFromParcel(Parcel source) {
			return new GoodsEntity(source);
		}

		@Override
		public GoodsEntity[] newArray(int size) {
			return new GoodsEntity[size];
		}
	};
}
