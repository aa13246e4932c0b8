/*
 * Percent-encodes a string with URLEncoder in UTF-8 form encoding, so spaces become "+"; if
 * encoding fails, the input is returned unchanged.
 */
package com.talnoto.laibao.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareUtil {
    public static String getUTF8(String path){
        try {
            path = URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.e("shareUtil",e);
        }
        return path;
    }

}
