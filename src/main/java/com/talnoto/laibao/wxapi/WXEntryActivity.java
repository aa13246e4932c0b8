package com.talnoto.laibao.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 必须的配置
 */

public class WXEntryActivity extends WXCallbackActivity {



}
