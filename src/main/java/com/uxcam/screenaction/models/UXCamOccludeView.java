package com.uxcam.screenaction.models;

import android.view.View;

import java.lang.ref.WeakReference;

/** A view occluded on a screen, as reported with a gesture; manual when the app marked it. */
public final class UXCamOccludeView {
    public final boolean isManual;
    public WeakReference<View> view;
    public boolean stopTrackingGestures;
    public String activityName;

    public UXCamOccludeView(boolean isManual) {
        this.isManual = isManual;
    }

    public void setView(WeakReference<View> view) {
        this.view = view;
    }

    public void setStopTrackingGestures(boolean stopTrackingGestures) {
        this.stopTrackingGestures = stopTrackingGestures;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
}
