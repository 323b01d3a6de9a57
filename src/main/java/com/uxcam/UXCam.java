package com.uxcam;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.uxcam.datamodel.UXConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.lifecycle.ActivityLifecycleTracker;
import app.session5.SessionManager;
import app.session5.RecordingUtils;
import com.uxcam.screenshot.model.UXCamOcclusion;
import com.uxcam.screenshot.viewocclusion.ViewOcclusionUpdater;
import app.session5.ServiceContainer;
import app.session5.CoordinatorStartCallback;
import app.session5.a7_2;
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

    /**
     * Opts the user out of recording: the activity in front is handled as an available activity (its
     * per-activity setup and its start task, which writes the choice); starts after that are refused.
     */
    public static void optOut() {
        setOptOutChoice(1);
    }

    /** Opts the user back in, written like {@link #optOut()}; that start task may start a session. */
    public static void optIn() {
        setOptOutChoice(0);
    }

    private static void setOptOutChoice(int choice) {
        ServiceContainer.getInstance().getSessionConfigState().setRetryCount(choice);
        java.lang.ref.WeakReference<Activity> front = util.FileUtils.getCurrentActivity();
        Activity activity = front == null ? null : front.get();
        if (activity != null) {
            ServiceContainer.getInstance().getDeferredStartup().onActivityAvailable(activity);
            // the start task runs on the session executor: the choice is written when this returns
            try {
                app.session5.SessionExecutor.EXECUTOR.submit(() -> { }).get();
            } catch (Exception ignored) {
            }
        }
    }

    /** Masks the view in the session's frames; with blockGestures its gestures are not recorded either. */
    public static void occludeSensitiveView(View view, boolean blockGestures) {
        if (ScreenTagger.getInstance() == null) {
            ScreenTagger.setInstance(new ScreenTagger());
        }
        new Handler(Looper.getMainLooper()).post(
                new ViewOcclusionUpdater(ScreenTagger.getInstance().getTagMaps(), view, blockGestures));
    }

    /** Stops the running session as a manual stop. */
    public static void m() {
        ServiceContainer.getInstance().getSessionManager().stopSession();
    }

    /** Reports a stop callback's outcome to the SDK log. */
    public static void l(String name, boolean succeeded) {
        RecordingUtils.logDebug(name + " " + succeeded, null);
    }

    /*
     * The log-text builders of the app.ui log messages: each returns the plain text of its
     * arguments.
     */
    public static String j(String value) {
        return String.valueOf(value);
    }

    public static String h(String value) {
        return String.valueOf(value);
    }

    public static String f(String value) {
        return String.valueOf(value);
    }

    public static String o(String value) {
        return String.valueOf(value);
    }

    public static String c(String value) {
        return String.valueOf(value);
    }

    public static String H(String value) {
        return String.valueOf(value);
    }

    public static String r(Throwable throwable) {
        return String.valueOf(throwable);
    }

    public static String I(Throwable throwable) {
        return String.valueOf(throwable);
    }

    public static String t(Throwable throwable) {
        return String.valueOf(throwable);
    }

    public static String e(UXCamOcclusion occlusion) {
        return String.valueOf(occlusion);
    }

    public static String k(UXCamOcclusion occlusion) {
        return String.valueOf(occlusion);
    }

    public static String z(String value, JSONObject json) {
        return value + " " + json;
    }

    public static String x(String value, JSONObject json) {
        return value + " " + json;
    }

    public static String E(String value, Map map) {
        return value + " " + map;
    }

    public static String F(String value, Map map) {
        return value + " " + map;
    }

    /** Logs an event of the app in the session being recorded. */
    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /** Logs an event with its properties; properties over the event limits (count, name or value length) are dropped. */
    public static void logEvent(String eventName, Map<String, Object> properties) {
        ServiceContainer.getInstance().getSessionCoordinator().logEvent(eventName, properties);
    }

    /** Sets the user's identity (up to 255 characters; a blank or longer one is reported and cleared). */
    public static void setUserIdentity(String userIdentity) {
        ServiceContainer.getInstance().getUserSession().setIdentity(userIdentity);
    }

    /** Sets a custom user property; one over the event limits (name or value length) is dropped. */
    public static void setUserProperty(String key, Object value) {
        ServiceContainer container = ServiceContainer.getInstance();
        container.getUserSession().setProperty(key, value, (a7_2) new CoordinatorStartCallback(container).invoke());
    }

    /** Records an exception the app caught (its message and stack) in the session being recorded. */
    public static void recordCaughtException(Throwable throwable, Map<String, Object> properties) {
        JSONArray backtrace = new JSONArray();
        for (StackTraceElement frame : throwable.getStackTrace()) {
            backtrace.put(frame.toString());
        }
        JSONObject data = new JSONObject();
        try {
            data.put("reason", String.valueOf(throwable.getMessage())).put("backtrace", backtrace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceContainer.getInstance().getSessionCoordinator().recordCaughtException(throwable.getClass().getName(), properties, data);
    }

    /**
     * Tags the screen in front with the given name. A tag made while no session runs waits in the
     * pre-session queue and is applied when the next session starts.
     */
    public static void tagScreenName(String screenName) {
        try {
            java.lang.ref.WeakReference<Activity> ref = util.FileUtils.getCurrentActivity();
            Activity activity = ref == null ? null : ref.get();
            ServiceContainer container = ServiceContainer.getInstance();
            app.session5.ScreenTaggingCoordinator coordinator = container.getScreenTaggingCoordinator();
            Object result = coordinator.dispatchTag(activity, app.session5.ScreenChangeSource.MANUAL,
                    app.session5.TagSource.SERVICE_HANDLER, screenName, null);
            if (result instanceof app.session5.Skipped
                    && ((app.session5.Skipped) result).getReason() == app.session5.RejectReason.SESSION_INACTIVE) {
                coordinator.getPreSessionBuffer().addOrReplace(new app.session5.PendingTag(activity == null ? null : ref,
                        app.session5.ScreenChangeSource.MANUAL, app.session5.TagSource.SERVICE_HANDLER, screenName, null,
                        container.getSessionRepository().getSessionId()));
            }
        } catch (Exception e) {
            com.uxcam.screenaction.log.Verbose.debugW(new app.ui.ExceptionLogMessage(0, e),
                    com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT);
        }
    }
}
