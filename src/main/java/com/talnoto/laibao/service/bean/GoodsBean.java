/*
 * A Parcelable goods that moves only guid, sname and description across a parcel, through the
 * BaseEntity accessors. writeToParcel and the Parcel constructor must keep the same int, string,
 * string order. CREATOR rebuilds the bean through that constructor.
 */
package com.talnoto.laibao.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnoto.laibao.entity.BaseEntity;

/**
 * A goods given in an exchange.
 */
public class GoodsBean extends BaseEntity implements Parcelable {

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are parcelled.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getGuid());
        dest.writeString(getSname());
        dest.writeString(getDescription());
    }

    /**
     * The no-argument constructor serves plain creation and Gson.
     */
    public GoodsBean() {
    }

    protected GoodsBean(Parcel in) {
        setGuid(in.readInt());
        setSname(in.readString());
        setDescription(in.readString());
    }

    public static final Creator<GoodsBean> CREATOR = new Creator<GoodsBean>() {
        @Override
        public GoodsBean createFromParcel(Parcel source) {
            return new GoodsBean(source);
        }

        @Override
        public GoodsBean[] newArray(int size) {
            return new GoodsBean[size];
        }
    };
}
