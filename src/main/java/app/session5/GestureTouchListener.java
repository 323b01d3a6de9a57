/*
 * Touch listener that, while an activity is current, passes each touch event to the tap host's
 * gesture and scale detectors. It always returns false, so the view still handles the touch as
 * usual.
 */
package app.session5;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.concurrent.ExecutorService;

public final class GestureTouchListener implements View.OnTouchListener {
	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		SessionHelper sessionHelper = ServiceContainer.controller;
		if (util.FileUtils.getCurrentActivity() != null) {
			ExecutorService executorService = SessionExecutor.EXECUTOR;
			TapHost tapHost = sessionHelper.getAppComponents().getTapHost();
			GestureDetector gestureDetector = tapHost.gestureDetector;
			ScaleGestureDetector scaleGestureDetector = tapHost.scaleGestureDetector;
			// Either detector may still be null before setup, and a null detector is simply
			// skipped.
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(motionEvent);
			}
			if (scaleGestureDetector != null) {
				scaleGestureDetector.onTouchEvent(motionEvent);
			}
		}
		return false;
	}
}
