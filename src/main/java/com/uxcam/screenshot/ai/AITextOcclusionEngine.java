package com.uxcam.screenshot.ai;

import android.content.Context;
import android.graphics.Bitmap;

import functions.OneArgCallback;

import requests.AutoStopRequest;

/**
 * Contract for AI-powered text occlusion engines.
 */
public interface AITextOcclusionEngine {
    /**
     * Call once before detectTextBoundingBoxes so the engine has a Context to work with.
     */
    void initialize(Context context);
    
    /**
     * Returns nothing, so detected boxes can reach the caller only through the listener or the two
     * callbacks.
     */
    void detectTextBoundingBoxes(
        Bitmap screenshot, 
        AutoStopRequest listener,
        OneArgCallback callback, 
        OneArgCallback callback2);
    
}
