package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share SDK, which no package registry serves: the platforms the app shares
 * to.
 */
public enum SHARE_MEDIA {
    /**
     * Far fewer constants than the SDK's enum.
     */
    WEIXIN, QZONE, SINA
}
