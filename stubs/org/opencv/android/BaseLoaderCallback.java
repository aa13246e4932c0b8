// Stand-in for OpenCV's Android glue (org.opencv.android.BaseLoaderCallback), which no JVM build of OpenCV has.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Screens override onManagerConnected for SUCCESS and leave failures to this default, which
 * closes the screen when it is an Activity, as it cannot work without OpenCV.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    private static final String TAG = "BaseLoaderCallback";
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == SUCCESS) {
            return;
        }
        Log.e(TAG, "OpenCV loading failed, status " + status);
        if (mAppContext instanceof Activity) {
            ((Activity) mAppContext).finish();
        }
    }
}
