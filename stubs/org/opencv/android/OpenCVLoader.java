// Stand-in for OpenCV's Android glue (org.opencv.android.OpenCVLoader), which no JVM build of OpenCV has.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import org.opencv.osgi.OpenCVNativeLoader;

/**
 * Loads the OpenCV native library of the OpenCV jar on the class path. There is no OpenCV
 * Manager: initAsync loads the same library and reports the result at once.
 */
public class OpenCVLoader {

    private static final String TAG = "OpenCVLoader";
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";
    private static Boolean loaded;

    /**
     * Loads through the jar's own loader, so the library binds to the class loader of
     * org.opencv.core. Tried once; later calls answer the first result.
     */
    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                new OpenCVNativeLoader().init();
                loaded = true;
            } catch (Throwable e) {
                Log.e(TAG, "initDebug: ", e);
                loaded = false;
            }
        }
        return loaded;
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean success = initDebug();
        callback.onManagerConnected(success ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return success;
    }
}
