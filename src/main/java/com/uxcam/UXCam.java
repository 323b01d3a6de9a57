package com.uxcam;

import android.app.Activity;

import com.uxcam.datamodel.UXConfig;

import app.lifecycle.ActivityLifecycleTracker;
import app.session5.SessionManager;
import app.session5.ServiceContainer;

/**
 * The SDK's facade: the host app starts a session here.
 */
public final class UXCam {

    private UXCam() {
    }

    /**
     * Starts a session with the given configuration for the activity in front (the one the
     * provider's activity tracker saw resumed last).
     */
    public static void startWithConfiguration(UXConfig config) {
        SessionManager manager = ServiceContainer.getInstance().getSessionManager();
        Activity activity = (Activity) ActivityLifecycleTracker.getInstance().state;
        if (activity != null) {
            manager.startWithContext(activity, config);
        } else {
            manager.beginSession(config, null);
        }
    }
}
