package com.uxcam.screenshot.capture;

import android.graphics.Bitmap;

import hd.f_2;

/**
 * Common interface for capture strategies.
 */
public interface CaptureStrategy {
    /**
     * Performs the screen capture.
     * @param continuation Coroutine continuation for async completion.
     */
    Object capture(FrameCaptureRequest request, Bitmap bitmap, f_2 continuation);

}
