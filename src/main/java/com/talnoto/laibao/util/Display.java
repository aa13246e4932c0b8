/*
 * Reads the application's display metrics. dpTopx rounds to the nearest pixel, so 1.5 dp at
 * density 3 gives 5 px.
 */
package com.talnoto.laibao.util;

import com.talnoto.laibao.App;

public class Display {

    public static int dpTopx(float dp) {
        return Math.round(dp * App.get().getResources().getDisplayMetrics().density);
    }

    /**
     * Screen width in pixels.
     */
    public static int getWidth() {
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }
}
