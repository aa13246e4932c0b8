/*
 * Static wrapper over one SharedPreferences instance that init must set before any other call, or
 * mSp is null. Writes use apply, so they reach disk asynchronously.
 */
package com.talnoto.laibao.util;

import android.content.SharedPreferences;

public class SpUtil {
    private static SharedPreferences mSp;
    public static void init(SharedPreferences mSp) {
        SpUtil.mSp = mSp;

    }

    public static void saveOrUpdate(String key,String json) {
        mSp.edit().putString(key,json).apply();
    }
    /**
     * A missing key reads as null here, false in findBoolean and 0 in findInt, so absence can't be
     * told from a stored false or 0.
     */
    public static String findString(String key){
        return  mSp.getString(key,null);
    }
    public static void saveOrUpdate(String key,boolean result) {
        mSp.edit().putBoolean(key,result).apply();
    }
    public static boolean findBoolean(String key){
        return  mSp.getBoolean(key,false);
    }
    public static void saveOrUpdate(String key,int integer) {
        mSp.edit().putInt(key,integer).apply();
    }
    public static int findInt(String key){
        return  mSp.getInt(key,0);
    }
}
