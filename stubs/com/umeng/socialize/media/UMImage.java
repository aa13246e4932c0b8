// Stand-in for the Umeng social share SDK's UMImage (com.umeng.socialize.media), which is not served.
package com.umeng.socialize.media;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

/**
 * A picture file to share, offered to the platform as a content Uri of the app's FileProvider.
 */
public class UMImage {

    private static final String TAG = "UMImage";
    private final Uri uri;

    public UMImage(Context context, File file) {
        Uri u;
        try {
            u = FileProvider.getUriForFile(context, "com.talnoto.laibao.provider", file);
        } catch (RuntimeException e) {
            // The file lies outside the provider's paths: hand over the plain file Uri.
            Log.w(TAG, "UMImage: " + e);
            u = Uri.fromFile(file);
        }
        uri = u;
    }

    public Uri getUri() {
        return uri;
    }
}
