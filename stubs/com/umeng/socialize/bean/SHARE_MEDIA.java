// Stand-in for the Umeng social share SDK's SHARE_MEDIA (com.umeng.socialize.bean), which is not served.
package com.umeng.socialize.bean;

/**
 * The platforms a ShareAction can share to.
 */
public enum SHARE_MEDIA {
    QQ,
    WEIXIN,
    WEIXIN_CIRCLE
}
