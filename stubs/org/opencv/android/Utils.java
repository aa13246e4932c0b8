// Stand-in for OpenCV's Android glue (org.opencv.android.Utils), which no JVM build of OpenCV has.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Converts between a Bitmap and an RGBA Mat (CV_8UC4) in Java, pixel by pixel.
 */
public class Utils {

    /**
     * Bitmap.getPixels answers colours without premultiplied alpha; with unPremultiplyAlpha
     * false the colours are multiplied by alpha, as the bitmap stores them.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i] >>> 24;
            int k = unPremultiplyAlpha ? 255 : a;
            rgba[4 * i] = (byte) ((argb[i] >> 16 & 0xff) * k / 255);
            rgba[4 * i + 1] = (byte) ((argb[i] >> 8 & 0xff) * k / 255);
            rgba[4 * i + 2] = (byte) ((argb[i] & 0xff) * k / 255);
            rgba[4 * i + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * The Mat must be CV_8UC4 RGBA of the bitmap's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != w || mat.rows() != h) {
            throw new IllegalArgumentException("matToBitmap needs a CV_8UC4 Mat of " + w + "x" + h);
        }
        byte[] rgba = new byte[w * h * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
