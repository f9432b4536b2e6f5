package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng share SDK, which no package registry serves. A share sends nothing: it is
 * recorded in SHARED (for a test to read) and reported to the listener as done.
 */
public class ShareAction {

    /** Every share made so far, as "PLATFORM:text". */
    public static final List<String> SHARED = new ArrayList<>();

    private ShareContent content;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction setShareContent(ShareContent content) {
        this.content = content;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Both callbacks run synchronously inside this call, and onError or onCancel never run,
     * whereas the SDK reports only after the platform app returns.
     */
    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        SHARED.add(platform + ":" + (content == null ? "" : content.mText));
        if (listener != null) {
            listener.onResult(platform);
        }
    }
}
