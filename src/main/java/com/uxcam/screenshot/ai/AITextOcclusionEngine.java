package com.uxcam.screenshot.ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rc.Language;

/**
 * Contract for AI-powered text occlusion engines.
 */
public interface AITextOcclusionEngine {
    /**
     * Call once before detectTextBoundingBoxes so the engine has a Context to work with.
     */
    void initialize(Context context);
    
    /**
     * Returns nothing, so detected boxes can reach the caller only through the two callbacks.
     */
    void detectTextBoundingBoxes(
        Bitmap screenshot, 
        Language language,
        Function1<List<RectF>, Unit> onSuccess,
        Function1<Exception, Unit> onFailure);
    
}
