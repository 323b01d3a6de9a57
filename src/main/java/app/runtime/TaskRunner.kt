/*
 * Packs many small, unrelated jobs into one Runnable whose kind picks the action, with target and
 * payload cast to whatever that action needs. The jobs include ending a first-draw listener,
 * showing animated or still images, passing a window's decor view to a callback, activity
 * recreation steps, replacing a toast, running work under an optional network ban, delivering a
 * typeface or value, continuing a drag settle, and draining a dispatcher's task queue. The casts
 * are unchecked, so a target or payload of the wrong type for a kind throws ClassCastException at
 * run time. Kind 12 and the default branch may repost this same instance, and the default branch
 * replaces payload as it goes.
 */
package app.runtime

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import app.animation.AnimatedDrawable
import app.animation.AnimationController
import app.animation.AnimationLifecycleCallbacks
import app.dispatch.BoundedDispatcher
import app.dispatch.DispatchSupport
import app.executor.WorkerThreadFactory
import app.fonts.FontRequestHolder
import app.functional.ValueConsumer
import app.holder.ImageBinding
import app.inject.Threads
import app.model.ToastRequest
import app.recreation.RecreationCheck
import app.recreation.Recreator
import app.startup.StartupTracker
import app.styling.ToastStyle
import app.support.ToastController
import app.text.TypefaceCallback
import app.toast.MessageToast
import androidx.customview.widget.ViewDragHelper
import com.google.android.material.behavior.SwipeDismissBehavior
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.k_2

/**
 * payload is mutable because the draining branch stores each next task in it.
 */
class TaskRunner(
    val target: Any?,
    val kind: Int,
    var payload: Any?
) : Runnable {

    /**
     * Swaps the first and third arguments into target and payload order.
     */
    constructor(payload: Any?, kind: Int, target: Any?, flag: Boolean) :
        this(target, kind, payload)

    /**
     * Builds a kind 12 runner that keeps settling the behavior's drag on the given view.
     */
    constructor(behavior: SwipeDismissBehavior<*>, view: View, flag: Boolean) :
        this(behavior, 12, view)

    @OptIn(InternalCoroutinesApi::class)
    override fun run() {
        when (kind) {
            // first draw done: stop listening
            0 -> {
                val tracker = StartupTracker.getInstance()
                Threads.checkMainThread()
                // The flag is set before the listener is detached, so it stays set even if the
                // removal throws.
                tracker.firstDrawDone.set(true)
                (target as DrawListener).state.done = true
                val view = (target as DrawListener).view
                // The draw listener that is removed must be the same instance that was registered
                // on this view.
                view.viewTreeObserver.removeOnDrawListener(payload as DrawListener)
                (target as DrawListener).state.listeners.clear()
            }

            // show the animated drawable and tie it to the activity lifecycle
            1 -> {
                ((target as ImageBinding).loader as AnimationController).currentDrawable =
                    payload as AnimatedDrawable
                val holder = target as ImageBinding
                val view = holder.view as ImageView
                val drawable = payload as AnimatedDrawable
                // The callbacks are registered on the Application reached through the view's context.
                val callback = AnimationLifecycleCallbacks(drawable, view)
                (view.context.applicationContext as Application)
                    .registerActivityLifecycleCallbacks(callback)
                view.setImageDrawable(drawable)
                drawable.start()
            }

            // show the bitmap only while no animation is set
            2 -> {
                val holder = target as ImageBinding
                // When kind 1 has already installed an animation, the bitmap is skipped so that it
                // does not replace the animation.
                if ((holder.loader as AnimationController).currentDrawable == null) {
                    val view = holder.view as ImageView
                    view.setImageBitmap(payload as Bitmap)
                }
            }

            // hand the window's decor view to the pre-draw registration; failures are ignored
            3 -> {
                val function: (View?) -> Unit
                val window: Window
                try {
                    // An empty reference ends the job quietly, and so does a payload or target of
                    // the wrong type.
                    val element = (payload as Ref.ObjectRef<*>).element ?: return
                    @Suppress("UNCHECKED_CAST")
                    function = element as (View?) -> Unit
                    window = target as Window
                } catch (e: Exception) {
                    return
                }
                var decorView: View? = null
                try {
                    // peekDecorView returns null before a decor exists, and decorView then creates
                    // one; if both fail, the callback still runs with null.
                    decorView = window.peekDecorView() ?: window.decorView
                } catch (e: Exception) {
                }
                try {
                    function.invoke(decorView)
                } catch (e: Exception) {
                }
            }

            // simple field setter
            4 -> (payload as RecreationCheck).currentActivity = target

            // unregister lifecycle callback
            5 -> (payload as Application)
                .unregisterActivityLifecycleCallbacks(target as RecreationCheck)

            // stop the activity through reflection; only the platform's own stop failure is rethrown
            6 -> {
                try {
                    // Prefers the three-argument stop method, which takes a reason text, when it
                    // was found; otherwise it uses the two-argument form.
                    val stopWithReason = Recreator.stopActivity3Params
                    if (stopWithReason != null) {
                        stopWithReason.invoke(payload, target, false, "AppCompat recreation")
                    } else {
                        Recreator.stopActivity2Params.invoke(payload, target, false)
                    }
                } catch (e: RuntimeException) {
                    val message = e.message
                    // The class must be exactly RuntimeException, not a subclass. Other messages,
                    // subclasses and every other throwable are swallowed.
                    if (e.javaClass == RuntimeException::class.java && message != null &&
                        message.startsWith("Unable to stop")
                    ) {
                        throw e
                    }
                } catch (e: Throwable) {
                }
            }

            7 -> (target as k_2).C(payload as CoroutineDispatcher)

            // cancel old toast, show new one
            8 -> {
                val controller = target as ToastController
                // The previous toast is held only weakly, so one that was already collected is
                // skipped.
                val previous = controller.lastToast?.get() as MessageToast?
                previous?.cancel()
                val request = payload as ToastRequest
                val toast = controller.createToast(request.style as ToastStyle)
                controller.lastToast = WeakReference(toast)
                toast.setDuration(request.duration)
                toast.setText(request.text as String)
                toast.show()
            }

            // run the task, optionally forbidding network access on this thread
            9 -> (target as WorkerThreadFactory).let { factory ->
                if (factory.preventNetworkOperations) {
                    // The policy stays on this thread after the task, so any later network call on
                    // this worker ends the process.
                    StrictMode.setThreadPolicy(
                        StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build()
                    )
                }
                try {
                    (payload as Runnable).run()
                } catch (th: Throwable) {
                    Log.isLoggable("GlideExecutor", 6)
                }
            }

            // font loader callback
            10 -> {
                // With a null callback, nothing is notified.
                val callback = (payload as FontRequestHolder).callback as TypefaceCallback?
                callback?.onTypefaceLoaded(target as Typeface)
            }

            11 -> {
                @Suppress("UNCHECKED_CAST")
                (payload as ValueConsumer<Any?>).accept(target)
            }

            // keep settling while the drag helper asks for it
            12 -> {
                // Reflection reads the private drag helper on every frame. While settling goes on,
                // this runner reposts itself for the next animation frame, and it stops once
                // settling ends or the helper is null.
                val helper = SwipeDismissBehavior::class.java.getDeclaredField("viewDragHelper")
                    .apply { isAccessible = true }.get(target) as ViewDragHelper?
                if (helper != null && helper.continueSettling(true)) {
                    (payload as View).postOnAnimation(this)
                }
            }

            // drains queued tasks; after 16 in a row it yields if the dispatcher needs a dispatch
            else -> {
                // The counter is never reset, so once it reaches 16, every later task in this pass
                // triggers the dispatch check.
                var fairnessCounter = 0
                try {
                    while (true) {
                        try {
                            (payload as Runnable).run()
                        } catch (throwable: Throwable) {
                            // A failing task goes to the coroutine exception handler, so one
                            // failure does not stop the drain.
                            handleCoroutineException(EmptyCoroutineContext, throwable)
                        }

                        // When no next task comes back, the job ends normally and skips the
                        // decrement in the outer handler.
                        val runnable = (target as BoundedDispatcher).nextTaskOrRelease() ?: return
                        payload = runnable
                        // For example, tasks one to sixteen run back to back; once the seventeenth
                        // is fetched, the counter reaches 16 and the dispatcher is asked.
                        if (++fairnessCounter < 16) {
                            continue
                        }
                        val holder = target as BoundedDispatcher
                        val dispatcher = holder.dispatcher
                        val needed = try {
                            dispatcher.isDispatchNeeded(holder)
                        } catch (th: Throwable) {
                            // A failure in isDispatchNeeded is wrapped with the dispatcher and
                            // context, then reaches the outer handler.
                            throw DispatchException(th, dispatcher, holder)
                        }
                        if (needed) {
                            val owner = target as BoundedDispatcher
                            // Reposts this same runner, with the task already fetched held in
                            // payload, and returns to give up the thread.
                            DispatchSupport.safeDispatch(owner.dispatcher, owner, this)
                            return
                        }
                    }
                } catch (th: Throwable) {
                    // Any throwable that escapes first lowers the running-worker count under the
                    // allocation lock and is then rethrown.
                    val h = target as BoundedDispatcher
                    synchronized(h.allocationLock) {
                        BoundedDispatcher.runningWorkers.decrementAndGet(h)
                    }
                    throw th
                }
            }
        }
    }
}
