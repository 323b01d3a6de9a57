package com.uxcam.screenshot.capture

import tracking.RequestTracker

/**
 * Starts tracking the request's activity and returns the tracker's result.
 */
internal fun requestTrackingCoroutine(
    tracker: RequestTracker,
    request: FrameCaptureRequest,
) = tracker.track(request.activity)
