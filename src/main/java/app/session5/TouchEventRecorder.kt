/*
 * Finishes a tap once its target view is looked up. It sets the event's handled flag from the kind
 * and the view, and for scroll kinds reports that flag against the newest kind-11 crash event. It
 * then dispatches and removes pending taps that match the event's group and index, and always ends
 * by handing the event to the GestureHandler.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose
import gesture.PendingTap
import ec.TapEvent
import ec.ViewState
import helper.SdkHelper
import mapper.cache.CacheEntries

class TouchEventRecorder(
    val target: GestureHandler,
    val event: TapEvent,
    val tracker: SessionStore2,
    val isFirst: Boolean,
    val timestamp: Long
) {
    fun onTargetResolved(viewState: ViewState?) {
        val event = this.event
        val tracker = this.tracker
        val isFirst = this.isFirst
        val timestamp = this.timestamp

        if (viewState != null) {
            Verbose.debugD(DiagnosticMessage(viewState, 4), Verbose.LogTag.DEFAULT)
        }
        val appComponents2 = ServiceContainer.getInstance()
        val screenActionEnabled = appComponents2.screenRecordConfig.enabled

        val kind = event.kind
        // Branches are checked in order: kind 10 or disabled screen action mark the event handled
        // without attaching the view state, and enrichment happens only when a view state was
        // found.
        when {
            kind == 10 -> {
                event.handled = true
            }

            !screenActionEnabled -> {
                event.handled = true
            }

            viewState != null -> {
                event.viewState = viewState
                val view = viewState.view
                when (kind) {
                    // For kinds 0, 1 and 6, handled becomes the view's isResponsive result, unless
                    // the view is null or the default name is "flutter", in which case it is left
                    // unchanged.
                    0, 1, 6 -> {
                        if (viewState.view != null && SdkHelper.defaultName != "flutter") {
                            event.handled = viewState.view!!.isResponsive()
                        }
                    }

                    else -> {
                        if (view != null && (kind == 4 || kind == 5 || kind == 2 || kind == 3 || kind == 11)) {
                            event.viewState = viewState
                            view.isScrollableUp()
                            view.isScrollableDown()
                            view.isScrollableLeft()
                            view.isScrollableRight()
                            // Each scroll kind needs scroll room in its own direction: 2 up, 3
                            // down, 4 right, 5 left; e.g. kind 4 on a view that cannot scroll
                            // right leaves handled untouched, while kind 11 is always handled.
                            if (event.kind == 2 && view.isScrollableUp()) {
                                event.handled = true
                            } else if (event.kind == 3 && view.isScrollableDown()) {
                                event.handled = true
                            } else if (event.kind == 4 && view.isScrollableRight()) {
                                event.handled = true
                            } else if (event.kind == 5 && view.isScrollableLeft()) {
                                event.handled = true
                            } else if (event.kind == 11) {
                                event.handled = true
                            }
                        }
                    }
                }

                val postKind = event.kind
                // For kinds 2–5 only, walks crash events from the newest back and records the
                // handled flag against the first one whose state kind is 11, then stops; no update
                // is added when none matches.
                if (postKind == 4 || postKind == 5 || postKind == 2 || postKind == 3) {
                    val gestureHandled = event.handled
                    val app = ServiceContainer.getInstance()
                    val sessionStore = app.getSessionStore()
                    val list = sessionStore.crashEvents
                    var i = list.size - 1
                    while (i >= 0) {
                        val ev = list[i] as CrashEvent
                        if (ev.state.kind == 11) {
                            sessionStore.addEvent(GestureScreenActionUpdated(ev.id, gestureHandled, null))
                            break
                        }
                        i--
                    }
                }
                event.toString()
                try {
                    Verbose.debugD(GestureLogMessage(event, 0), Verbose.LogTag.DEFAULT)
                } catch (_: Exception) {
                }
            }

            else -> {
                // No view state: nothing to enrich
            }
        }

        // Tests event.viewState rather than the parameter, so a view state set on the event
        // earlier also triggers the pending-tap matching.
        if (event.viewState != null) {
            val module = ServiceContainer.getInstance().screenActionModule
            val tagged = module.getTagged()
            val delegate = tagged!!.delegate as CacheEntries
            val entries = delegate.entries
            val matched = ArrayList<PendingTap>()
            for (pt in entries) {
                if (event.group == pt.group && event.index == pt.index) {
                    event.viewState!!.dispatch(pt.payload)
                    matched.add(pt)
                }
            }

            // Matches are removed after the loop, so entries is not changed while it is being
            // iterated.
            delegate.entries.removeAll(matched)
        }

        // Runs on every branch, after handled and viewState are final, so the emitted and buffered
        // event carries them.
        target.emitCachedEvent(tracker, event, isFirst, timestamp)
        target.appendToBuffer(event)
    }
}
