/*
 * Window callback that forwards most window events to a wrapped delegate and adds two hooks. Touch
 * events are first fed to the shared gesture and scale detectors, then delivered to the delegate,
 * then recorded in the gesture trail, each step in its own try block. Focus changes update the
 * coordinator's focus tracker. On gaining focus, it also drains pending screen tags and auto-tags
 * an activity that has a recorded name, before the delegate sees the event.
 */
package app.session5;

import android.app.Activity;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.uxcam.screenaction.log.Verbose;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.ui.ExceptionLogMessage;
import app.session.Initializer;
import focus.ScreenEnvironment;

public final class WindowCallbackWrapper implements Window.Callback {
    public final Window.Callback delegate;
    /**
     * When null, touch events skip gesture detection and trail capture.
     */
    public final SessionExecutor recorder;
    /**
     * Held weakly so the wrapper does not keep the activity alive; it is null when no activity was
     * given, which disables focus tagging.
     */
    public final WeakReference activityRef;
    public final ScreenTaggingCoordinator sessionManager;

    public WindowCallbackWrapper(Window.Callback callback, SessionExecutor recorder, Activity activity, ScreenTaggingCoordinator coordinator) {
        this.delegate = callback;
        this.recorder = recorder;
        this.activityRef = activity == null ? null : new WeakReference(activity);
        this.sessionManager = coordinator;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent me) {
        return this.delegate.dispatchGenericMotionEvent(me);
    }

    /**
     * A null delegate or a thrown exception yields false rather than propagating.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (this.delegate != null) {
                return this.delegate.dispatchKeyEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.delegate.dispatchKeyShortcutEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stays false if the delegate throws, so the event is then reported as unhandled.
        boolean result = false;
        SessionHelper controller = ServiceContainer.controller;
        SessionExecutor recorder = this.recorder;
        try {
            // The detectors see the event before the delegate does, so gestures are detected
            // whether or not the app consumes the touch.
            if (recorder != null) {
                ExecutorService executorService = SessionExecutor.EXECUTOR;
                // The detectors come from the shared ServiceContainer controller; either one may
                // be null and is then skipped.
                TapHost detectors = controller.getAppComponents().getTouchDetectors();
                GestureDetector gestureDetector = detectors.gestureDetector;
                ScaleGestureDetector scaleGestureDetector = detectors.scaleGestureDetector;
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                if (scaleGestureDetector != null) {
                    scaleGestureDetector.onTouchEvent(event);
                }
            } else if (event.getAction() == 0) {
                // This is reached only without a recorder and only for ACTION_DOWN, so move and up
                // events add no log entries.
                PipelineLogMessage message = new PipelineLogMessage(1);
                Verbose.debugE(message, Verbose.LogTag.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Delivery to the delegate is separate from detection, so an exception from a detector
        // does not block the app's own touch handling.
        try {
            result = this.delegate.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (recorder != null) {
            try {
                // The trail is recorded after the delegate returns, and captureTouchDown is called
                // with every event that gets here, whatever its action.
                GestureHandler trail = (GestureHandler) controller.getAppComponents().getGestureTrail().getValue();
                trail.captureTouchDown(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.delegate.dispatchTrackballEvent(event);
    }

    public void onActionModeFinished(ActionMode mode) {
        this.delegate.onActionModeFinished(mode);
    }

    public void onActionModeStarted(ActionMode mode) {
        this.delegate.onActionModeStarted(mode);
    }

    public void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    public void onContentChanged() {
        this.delegate.onContentChanged();
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.delegate.onCreatePanelMenu(featureId, menu);
    }

    public View onCreatePanelView(int featureId) {
        return this.delegate.onCreatePanelView(featureId);
    }

    public void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    /**
     * A throwing delegate yields false, so the menu item counts as not handled.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            return this.delegate.onMenuItemSelected(featureId, item);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.delegate.onMenuOpened(featureId, menu);
    }

    public void onPanelClosed(int featureId, Menu menu) {
        this.delegate.onPanelClosed(featureId, menu);
    }

    /**
     * Does nothing; the delegate is not notified of pointer capture changes.
     */
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.delegate.onPreparePanel(featureId, view, menu);
    }

    /**
     * Does nothing; keyboard shortcuts are not requested from the delegate.
     */
    public void onProvideKeyboardShortcuts(List data, Menu menu, int deviceId) {
    }

    public boolean onSearchRequested() {
        return this.delegate.onSearchRequested();
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.delegate.onWindowAttributesChanged(attrs);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        ScreenTaggingCoordinator coordinator = this.sessionManager;
        // Focus work needs a coordinator, a reference and a still-live activity; otherwise only
        // the delegate is called.
        if (coordinator != null && this.activityRef != null) {
            Activity activity = (Activity) this.activityRef.get();
            if (activity != null) {
                try {
                    ScreenEnvironment focusTracker = coordinator.getFocusTracker();
                    // The tracker is updated on both gain and loss of focus.
                    focusTracker.updateFocus(activity, hasFocus);
                    if (hasFocus) {
                        // Pending tags are drained before auto-tagging: activityless ones first,
                        // then those deferred until focus.
                        coordinator.drainActivitylessTags(activity, false);
                        coordinator.drainFocusDeferredTags(activity);
                    }
                    if (hasFocus) {
                        Initializer store = coordinator.getScreenStateStore();
                        // The int key is boxed to Integer for the map lookup, so names must be
                        // stored under Integer identity-hash keys to match.
                        int id = System.identityHashCode(activity);
                        LinkedHashMap table = (LinkedHashMap) store.getActivityNames();
                        String name = (String) table.get(id);
                        // Auto-tagging happens only for activities with a recorded name; an
                        // unknown activity just has its pending tags drained.
                        if (name != null) {
                            coordinator.triggerAutoTag(activity, TagSource.WINDOW_FOCUS);
                        }
                    }
                } catch (Exception e) {
                    ExceptionLogMessage logMsg = new ExceptionLogMessage(29, e);
                    Verbose.debugE(logMsg, Verbose.LogTag.DEFAULT);
                }
            }
        }
        // Called outside the try, so the delegate still gets the focus change when tagging fails
        // and the failure is only logged.
        this.delegate.onWindowFocusChanged(hasFocus);
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.delegate.onWindowStartingActionMode(callback);
    }

    /**
     * This overload forwards to the delegate.
     */
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return this.delegate.onSearchRequested(searchEvent);
    }

    /**
     * This overload forwards to the delegate.
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int n) {
        return this.delegate.onWindowStartingActionMode(callback, n);
    }
}
