/*
 * Parses JSON arrays with the app's shared Gson into lists of ArCollect or GoodsEntity; the
 * anonymous TypeToken subclasses carry the element type that erasure would otherwise drop.
 */
package com.talnoto.laibao.util;

import com.google.gson.reflect.TypeToken;
import com.talnoto.laibao.App;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.entity.GoodsEntity;

import java.util.List;

public class JSONutil {

    public static List<ArCollect> fromJsonList(String json) {
        return App.get().getGson().fromJson(json, new TypeToken<List<ArCollect>>() {
        }.getType());
    }

    public static List<GoodsEntity> getGoods(String json) {
        return App.get().getGson().fromJson(json, new TypeToken<List<GoodsEntity>>() {
        }.getType());
    }
}
