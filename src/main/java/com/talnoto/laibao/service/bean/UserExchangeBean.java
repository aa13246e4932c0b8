/*
 * Message body of a user/exchange push, mapped from JSON by Gson in the service and sent on in a
 * broadcast as a Parcelable, with both lists.
 */
package com.talnoto.laibao.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UserExchangeBean implements Parcelable {

    private int guid;
    private String path;
    private List<CagesBean> cages;
    private List<GoodsBean> goods;

    public int getGuid() {
        return guid;
    }

    public void setGuid(int guid) {
        this.guid = guid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<CagesBean> getCages() {
        return cages;
    }

    public void setCages(List<CagesBean> cages) {
        this.cages = cages;
    }

    public List<GoodsBean> getGoods() {
        return goods;
    }

    public void setGoods(List<GoodsBean> goods) {
        this.goods = goods;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.guid);
        dest.writeString(this.path);
        // writeList records each element's type with it so readList can rebuild the entries; the
        // order guid, path, cages, goods must match the Parcel constructor.
        dest.writeList(this.cages);
        dest.writeList(this.goods);
    }

    public UserExchangeBean() {
    }

    protected UserExchangeBean(Parcel in) {
        this.guid = in.readInt();
        this.path = in.readString();
        // readList adds to an existing list, so each list is created first; the class loader lets
        // the elements' classes be found.
        this.cages = new ArrayList<>();
        in.readList(this.cages,CagesBean.class.getClassLoader());
        this.goods = new ArrayList<>();
        in.readList(this.goods,GoodsBean.class.getClassLoader());
    }

    public static final Creator<UserExchangeBean> CREATOR = new Creator<UserExchangeBean>() {
        @Override
        public UserExchangeBean createFromParcel(Parcel source) {
            return new UserExchangeBean(source);
        }

        @Override
        public UserExchangeBean[] newArray(int size) {
            return new UserExchangeBean[size];
        }
    };
}
