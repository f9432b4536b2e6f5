package com.umeng.socialize;

/**
 * Stand-in for the Umeng share SDK, which no package registry serves: what is shared.
 */
public class ShareContent {
    /**
     * Text only; the SDK's class carries more.
     */
    public String mText;
}
