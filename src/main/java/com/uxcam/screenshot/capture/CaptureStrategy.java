package com.uxcam.screenshot.capture;

import android.graphics.Bitmap;

import coroutines.Continuation;

/**
 * Common interface for capture strategies.
 */
public interface CaptureStrategy {
    /**
     * Performs the screen capture.
     * @param continuation Coroutine continuation for async completion.
     */
    Object capture(CaptureRequest request, Bitmap bitmap, Continuation continuation);

}
