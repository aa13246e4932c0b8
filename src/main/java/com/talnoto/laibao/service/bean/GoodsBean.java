package com.talnoto.laibao.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A goods given in an exchange.
 */
public class GoodsBean implements Parcelable {

    private int guid;
    private String sname;
    private String description;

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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.guid);
        dest.writeString(this.sname);
        dest.writeString(this.description);
    }

    public GoodsBean() {
    }

    protected GoodsBean(Parcel in) {
        this.guid = in.readInt();
        this.sname = in.readString();
        this.description = in.readString();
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
