/*
 * Walks an Android view hierarchy and wraps the touch listener of each shown, visible view in a
 * ViewTouchListener that carries a per-kind index, recording wrapped views in the shared
 * ViewRegistry. loopLayout chooses an Activity and posts loopRunnable on the main-thread handler.
 * startLoop marks its walk with the shared loopRunning flag and runs walkChildren, which recurses
 * through groups and calls attachTouchListener on each child. Each entry method catches its own
 * errors and logs them only when both verbose and debug logging are on.
 */
package app.accessibility

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import app.reflect.ReflectionHelper
import app.registry.ViewRegistry
import app.semantics.ListenerInfoFieldLookup
import app.semantics.ViewTouchListener
import util.FileUtils
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class ViewTreeTracker(
    val screenTag: String,
    val viewRegistry: ViewRegistry) : CoroutineScope by CoroutineScope(Dispatchers.Main) {

    var activity: Activity? = null
    val handler = Handler(Looper.getMainLooper())

    val loopRunnable = LoopRunnable(this, 15)

    /**
     * Each counter numbers views of one kind, so the first Button and the first EditText both get
     * index 1; the counters keep growing across walks on the same tracker.
     */
    var buttonCount = 0
    var editTextCount = 0
    var compoundButtonCount = 0
    var seekBarCount = 0
    var viewGroupCount = 0
    var otherCount = 0

    fun attachTouchListener(count: Int, view: View) {
        try {
            // Views are left untouched when screenTag equals "xamarin", ignoring case.
            if (!screenTag.lowercase().equals("xamarin")) {
                // Only shown, visible views that are not yet in the shared registry are handled,
                // so a view is wrapped at most once while it stays registered.
                if (view.isShown && view.visibility == View.VISIBLE &&
                    !synchronized(viewRegistry) { viewRegistry.views.contains(view) }
                ) {

                    // Reads the listener already set on the view through its ListenerInfo.
                    val listener = try {
                        // Any failure while reading the ListenerInfo or its mOnTouchListener gives
                        // null, and the view is then wrapped with no listener to delegate to.
                        val listenerInfoField = touchListenerField.value
                        val listenerInfoObject = listenerInfoField?.get(view)
                        val onTouchListenerObj = listenerInfoObject?.let {
                            ReflectionHelper.getFieldValue(
                                it,
                                "mOnTouchListener"
                            )
                        }
                        (onTouchListenerObj as? View.OnTouchListener)
                    } catch (e: Throwable) {
                        null
                    }

                    // A view that already holds a ViewTouchListener only gets its index
                    // renumbered; otherwise its existing listener is wrapped, unless the view's
                    // class name contains com.google.android.gms.ads.
                    if (listener !is ViewTouchListener) {
                        if (!view.javaClass.name.contains("com.google.android.gms.ads")) {
                            view.setOnTouchListener(ViewTouchListener(listener, count))
                            synchronized(viewRegistry) {
                                viewRegistry.views.add(view)
                            }
                        }
                    } else {
                        listener.index = count
                    }

                }
            }
        } catch (e: java.lang.Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Error in attachOnTouchListener: " + e.message,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    fun loopLayout(activity: Activity?) {
        try {
            var current = activity
            if (current == null) {
                // Falls back to the current context only when that context is an Activity;
                // otherwise nothing is posted.
                current = FileUtils.currentContext() as? Activity
            }
            if (!loopRunning && current != null) {
                this.activity = current
                // Removing pending callbacks before posting keeps at most one queued copy of
                // loopRunnable on this handler.
                handler.removeCallbacks(loopRunnable)
                handler.post(loopRunnable)
            }
        } catch (e: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Error in loopLayout: " + e.message, Verbose.LogLevel.ERROR, tag)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    fun walkChildren(root: ViewGroup) {
        for (i in 0 until root.childCount) {
            val view = root.getChildAt(i)
            if (view != null) {
                // ViewGroup is tested first, then CompoundButton before Button, because
                // CompoundButton extends Button; a CheckBox therefore counts as a compound button.
                // A group is handled before its children are walked.
                if (view is ViewGroup) {
                    viewGroupCount++
                    attachTouchListener(viewGroupCount, view)
                    walkChildren(view)
                } else if (view is CompoundButton) {
                    compoundButtonCount++
                    attachTouchListener(compoundButtonCount, view)
                } else if (view is Button || view is ImageButton || view.javaClass.name.contains(
                        "ActionMenuItemView"
                    )
                ) {
                    buttonCount++
                    attachTouchListener(buttonCount, view)
                } else if (view is EditText) {
                    editTextCount++
                    attachTouchListener(editTextCount, view)
                } else if (view is SeekBar) {
                    seekBarCount++
                    attachTouchListener(seekBarCount, view)
                } else {
                    otherCount++
                    attachTouchListener(otherCount, view)
                }
            }
        }
    }

    fun startLoop(rootViewGroup: ViewGroup) {
        // loopRunning is shared by all trackers and stops loopLayout from posting while a walk
        // runs; it is reset after the catch, so a thrown error does not leave it set.
        loopRunning = true
        try {
            // The walk runs on a new tracker, so its counters start at zero on each call and this
            // instance's counters stay unchanged.
            ViewTreeTracker(screenTag, viewRegistry).walkChildren(rootViewGroup)
        } catch (e: Throwable) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Error in startLoop: " + e.message, Verbose.LogLevel.ERROR, tag)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
        loopRunning = false
    }

    companion object {
        @JvmField
        var loopRunning = false

        @JvmField
        var isScanning = false

        @JvmField
        var isEnabled = false

        @JvmField
        val touchListenerField = lazy(ListenerInfoFieldLookup.instance)

        @JvmField
        var trackedViews = ArrayList<View>()

    }
}
