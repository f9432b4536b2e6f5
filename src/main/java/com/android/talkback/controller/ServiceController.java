package com.android.talkback.controller;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

/**
 * Suspends and resumes the screen reader. A suspended service stays connected but reads nothing.
 * The switch preference (key R.string.a3e) follows the state.
 */
public class ServiceController {

    private final TalkBackService service;

    public ServiceController(TalkBackService service) {
        this.service = service;
    }

    public void resumeService() {
        setState(true, TalkBackService.SERVICE_STATE_ACTIVE);
    }

    public void suspendService() {
        service.getFeedbackController().interrupt();
        setState(false, TalkBackService.SERVICE_STATE_SUSPENDED);
    }

    private void setState(boolean enabled, int state) {
        SharedPrefUtils.putBooleanPref(SharedPrefUtils.getSharedPreferences(service),
                service.getResources(), R.string.a3e, enabled);
        service.setServiceState(state);
    }
}
