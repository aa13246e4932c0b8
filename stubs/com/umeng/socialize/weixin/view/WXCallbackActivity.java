// Stand-in for the Umeng social share SDK's WXCallbackActivity (com.umeng.socialize.weixin.view), which is not served.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * WeChat calls back into this screen after a share; the stand-in has nothing to receive, so it
 * closes at once.
 */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
