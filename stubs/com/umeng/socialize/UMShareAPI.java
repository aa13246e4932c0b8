// Stand-in for the Umeng social share SDK's UMShareAPI (com.umeng.socialize), which is not served.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /**
     * ShareAction reports its result when the platform starts, so no share waits for this.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
