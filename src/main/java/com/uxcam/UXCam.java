package com.uxcam;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;

import tagging.ScreenTagger;

/** The SDK's static facade. */
public final class UXCam {
    private UXCam() {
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
