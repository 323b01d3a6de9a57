package com.uxcam.screenshot.capture

import tracking.ActivityTracker

/**
 * Starts tracking the request's activity and returns the tracker's result.
 */
internal fun requestTrackingCoroutine(
    tracker: ActivityTracker,
    request: FrameCaptureRequest,
) = tracker.track(request.activity)
