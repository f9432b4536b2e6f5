// Stand-in for the Umeng share SDK, which no package registry serves: what is shared.
package com.umeng.socialize;

public class ShareContent {
    public String mText;
}
