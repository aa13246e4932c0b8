package com.talnoto.laibao;

public class Config {
    /**
     * WeChat APP_ID.
     */
    public static final String WXKEY = "wx0000000000000000";
    /**
     * BitmapFactory sample sizes, smallest first: a size between two steps is raised to the next.
     */
    public static final int[] BITMAP_SIZE_SIMPLE = {1, 2, 4, 8, 16, 32};
}
