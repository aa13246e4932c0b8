/*
 * Reports whether the device has an active network that is available, asking ConnectivityManager
 * through the application object from App.get(). It returns false when the service or the active
 * network is missing.
 */
package com.talnoto.laibao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talnoto.laibao.App;

public class NetUtil {
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }
}
