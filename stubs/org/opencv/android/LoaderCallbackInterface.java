// Stand-in for OpenCV's Android glue (org.opencv.android.LoaderCallbackInterface), which no JVM build of OpenCV has.
package org.opencv.android;

public interface LoaderCallbackInterface {

    /** The OpenCV native library is loaded. */
    int SUCCESS = 0;
    /** The OpenCV native library could not be loaded. */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
