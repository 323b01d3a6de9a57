/*
 * Passes the request's activity to the activity tracker when track is called.
 */
package com.uxcam.screenshot.capture

import tracking.ActivityTracker

internal class RequestTrackingTask(
    private val tracker: ActivityTracker,
    private val request: FrameCaptureRequest,
) {
    fun track() = tracker.track(request.activity)
}
