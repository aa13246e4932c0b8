/*
 * Wraps android.util.Log at error level, and logs a null message as the text " null ".
 */
package com.talnoto.laibao.util;

import android.util.Log;

public class L {

    public static void e(String tag, String msg) {
        if (msg != null) {
            Log.e(tag, msg);
        } else {
            Log.e(tag, " null ");
        }
    }
    public static void e(String TAG,Exception e){
    }
    public static void e(String TAG, Throwable e) {
    }
}
