package com.uxcam;

import android.app.Activity;
import android.graphics.Rect;

import com.uxcam.datamodel.UXConfig;

import org.json.JSONArray;
import org.json.JSONException;

import app.lifecycle.ActivityLifecycleTracker;
import app.session5.SessionManager;
import app.session5.ServiceContainer;
import tagging.ScreenTagger;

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

    /** Masks the given rects ([left, top, right, bottom] in screen pixels) on the next frame only. */
    public static void occludeRectsOnNextFrame(JSONArray rects) throws JSONException {
        if (ScreenTagger.getInstance() == null) {
            ScreenTagger.setInstance(new ScreenTagger());
        }
        for (int i = 0; i < rects.length(); i++) {
            JSONArray r = rects.getJSONArray(i);
            ScreenTagger.getInstance().getMapState().getOccludeRects()
                    .add(new Rect(r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3)));
        }
    }
}
