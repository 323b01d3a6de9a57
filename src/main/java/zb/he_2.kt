package zb

import app.session5.ScreenCaptureManager
import app.session5.ScreenTransitionTracker

/** The recording state's screen parts: the screen-context tracker and the screenshot manager. */
class he_2(val transitionTracker: ScreenTransitionTracker, val captureManager: ScreenCaptureManager)
