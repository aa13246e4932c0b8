/*
 * Holds a static handle to the running Application, set in onCreate, plus one shared Gson.
 * App.get() returns null until onCreate has run, and SpUtil is set up there with the app's private
 * preferences.
 */
package com.talnoto.laibao;

import android.app.Application;

import com.google.gson.Gson;
import com.talnoto.laibao.util.SpUtil;

public class App extends Application {
    private static final String TAG = "App";
    private static App sApp;
    private final Gson mGson = new Gson();

    public static App get() {
        return sApp;
    }

    public Gson getGson() {
        return mGson;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        // SpUtil must be ready before UserManager or any screen reads it.
        SpUtil.init(getSharedPreferences(getPackageName(), MODE_PRIVATE));
    }
}
