/*
 * Holds one entry of the cages list in UserExchangeBean, filled by Gson from the received JSON and
 * passed between components as a Parcelable.
 */
package com.talnoto.laibao.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Des :实际捕获结果，里面包的信息
 */
public class CagesBean implements Parcelable {

    private int guid;
    private String sname;
    private String Scenes;
    private int ScenesID;
    private String prolist;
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

    public String getScenes() {
        return Scenes;
    }

    public void setScenes(String Scenes) {
        this.Scenes = Scenes;
    }

    public int getScenesID() {
        return ScenesID;
    }

    public void setScenesID(int ScenesID) {
        this.ScenesID = ScenesID;
    }

    public String getProlist() {
        return prolist;
    }

    public void setProlist(String prolist) {
        this.prolist = prolist;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Zero because the bean carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order with no names: int, two strings, int, two strings. The
     * Parcel constructor must read them back in exactly this order, or values land in the wrong
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.guid);
        dest.writeString(this.sname);
        dest.writeString(this.Scenes);
        dest.writeInt(this.ScenesID);
        dest.writeString(this.prolist);
        dest.writeString(this.description);
    }

    /**
     * No-argument constructor, which Gson can use to create an instance before setting its fields
     * from JSON.
     */
    public CagesBean() {
    }

    protected CagesBean(Parcel in) {
        this.guid = in.readInt();
        this.sname = in.readString();
        this.Scenes = in.readString();
        this.ScenesID = in.readInt();
        this.prolist = in.readString();
        this.description = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild a bean from a parcel, such as an element of the
     * cages list in UserExchangeBean, and newArray for arrays of it.
     */
    public static final Creator<CagesBean> CREATOR = new Creator<CagesBean>() {
        @Override
        public CagesBean createFromParcel(Parcel source) {
            return new CagesBean(source);
        }

        @Override
        public CagesBean[] newArray(int size) {
            return new CagesBean[size];
        }
    };
}
