/*
 * Wraps one untyped delegate object and implements many unrelated callback, flow and data
 * interfaces over it. The integer kind chosen at construction decides which branch some overrides
 * take. Each constructor fixes kind and fills delegate with the passed object, a copy or part of
 * it, or a fresh holder such as an AtomicInteger, AtomicBoolean, SparseArray or SelectionHolder.
 * Most methods cast delegate to the type they expect and forward to it, so calling one on an
 * instance built around another type throws on the cast. Several reach non-public fields and
 * methods of AppCompat and Material views through the reflective field helper, and the rest return
 * fixed constants.
 */
package app.wrapper

import android.app.Activity
import android.graphics.Rect
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.appcompat.widget.u0_2
import androidx.datastore.core.DataStore
import androidx.datastore.core.b1_2
import androidx.datastore.core.f1_2
import androidx.datastore.core.q1_2
import androidx.datastore.core.t1_2
import androidx.datastore.core.t_2
import androidx.media3.common.g_2
import androidx.media3.common.r0
import androidx.media3.exoplayer.hls.HlsMediaPeriod
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.internal.ScrimInsetsFrameLayout
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.HashMap
import java.util.Objects
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.j_2
import kotlinx.coroutines.flow.l0_2
import media.Loadable
import media.MediaPeriodCallback
import media.SpanCounter
import mapper.cache.GestureContentRepository
import menus.CaptureRequest
import menus.MenuPresenterCallback
import menus.MenuRef
import menus.MenuViewCallback
import animation.AnimationListener
import animation.ViewRegistry
import selection.SelectionHolder
import util.lazy.StateException
import stream.FlowContainer
import callbacks.Executor
import transition.Transition
import segment.ViewListener
import datasource.DataSource
import datasource.SourceStatus
import mapping.MapHolder

class TaggedDelegate : ViewListener, MenuPresenterCallback, MenuViewCallback, u0_2, Flow<Any?>, DataStore<Any?>, MediaPeriodCallback, androidx.slidingpanelayout.widget.a_2, AnimationListener, com.google.android.material.button.b_2, com.google.android.material.internal.i {
    /**
     * Reads e() from delegate as an l0_2 and casts the result to a nullable q1_2, the same read
     * updateState starts each pass with; any other delegate type throws ClassCastException.
     */
    fun getValue(): q1_2<*>? = (delegate as l0_2<Any?>).e() as q1_2<*>?

    fun getDataSource(): DataSource? = delegate.unsafeCast()

    fun getUuid(): UUID = g_2.a

    fun getCount(): Int = 1

    /**
     * Decrements the period's counter r and merges track groups only when it reaches zero or
     * below. A first pass sums I.length over every entry of t to size the array, and a second
     * copies each entry's groups in order. With two entries holding 2 and 3 groups, the array has
     * 5 slots: indexes 0-1 come from the first entry and 2-4 from the second. The array is wrapped
     * in SpanCounter and stored in s before onPrepared is called, so that listener already sees s
     * set.
     */
    fun finishPreparation() {
        val mediaPeriod = delegate.unsafeCast<HlsMediaPeriod>()
        if (--mediaPeriod.r <= 0) {
            var totalTrackGroupCount = 0
            for (wrapper in mediaPeriod.t) {
                wrapper.b()
                totalTrackGroupCount += wrapper.I.length
            }
            val trackGroups = arrayOfNulls<r0>(totalTrackGroupCount)
            var trackGroupIndex = 0
            for (wrapper in mediaPeriod.t) {
                // b() is invoked again before every read of I, in both passes and for each group.
                wrapper.b()
                val wrapperTrackGroupCount = wrapper.I.length
                for (i in 0 until wrapperTrackGroupCount) {
                    wrapper.b()
                    trackGroups[trackGroupIndex++] = wrapper.I.get(i)
                }
            }
            mediaPeriod.s = SpanCounter(trackGroups)
            mediaPeriod.q.onPrepared(mediaPeriod)
        }
    }

    // Swaps in newState unless the current state is final or at least as new.
    fun updateState(newState: q1_2<*>) {
        // Repeats until f(current, next) returns true, rereading e() and recomputing next on each
        // pass, so the choice below is always made against the value read in that pass.
        var flow: l0_2<Any?>
        var current: Any?
        var next: Any?
        do {
            flow = delegate as l0_2<Any?>
            current = flow.e()
            val currentState = current as q1_2<*>?
            next = when {
                // An f1_2 or the t1_2.b state is replaced outright by newState.
                currentState is f1_2<*> || currentState == t1_2.b -> newState
                // Here a decides. newState wins only if its a is strictly greater: current a=3
                // with new a=4 replaces it, but new a=3 keeps the current state.
                currentState is androidx.datastore.core.d_2<*> ->
                    if (newState.a > currentState.a) newState else currentState
                // A b1_2 state is kept and newState ignored. A null or any other state falls to
                // the else branch and throws before f is tried.
                currentState is b1_2<*> -> currentState
                else -> throw StateException()
            }
            // A missing value is stored as the flow's null marker.
            val nullMarker = kotlinx.coroutines.flow.internal.c_2.b
            // The null substitution runs after next is chosen, so it changes only the arguments
            // passed to f, not the state checks above.
            if (current == null) {
                current = nullMarker
            }
            if (next == null) {
                next = nullMarker
            }
        } while (!flow.f(current, next))
    }

    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    private fun <T : Throwable> rethrowUnchecked(throwable: Throwable): T {
        throw throwable
    }

    constructor(obj: GestureContentRepository) {
        kind = 1
        delegate = obj
    }

    constructor(obj: ViewGroup) {
        // Stores the group's overlay, not the group itself.
        kind = 28
        delegate = obj.overlay
    }

    constructor(obj: MapHolder) {
        kind = 22
        // Copies the map into a new HashMap before wrapping it. Later changes to obj.map do not
        // show through, and writes through delegate throw UnsupportedOperationException.
        delegate = Collections.unmodifiableMap(HashMap(obj.map))
    }

    /**
     * segment is ignored. The reified cast throws if delegate is neither null nor a ChunkSource.
     */
    override fun getChunkSource(segment: Long): ChunkSource? = delegate.unsafeCast()

    /**
     * Loads the class by name through delegate as a ClassLoader. registerLayoutListener calls this
     * three times, and a missing class throws ClassNotFoundException.
     */
    @Throws(ClassNotFoundException::class)
    fun getConsumerClass(): Class<*> =
        (delegate as ClassLoader).loadClass("java.util.function.Consumer")

    /**
     * Creates a Proxy implementing the loaded Consumer interface, with c_2(consumerType, callback)
     * as its handler. It then reflectively calls addWindowLayoutInfoListener(activity, proxy) on
     * component. The returned d_2 holds the removeWindowLayoutInfoListener method, component and
     * the same proxy instance that was registered.
     */
    fun registerLayoutListener(
        component: Any,
        consumerType: kotlin.jvm.internal.d_2,
        activity: Activity,
        callback: Executor
    ): androidx.window.core.d_2 {
        try {
            val proxyInstance = Proxy.newProxyInstance(
                delegate as ClassLoader,
                arrayOf<Class<*>>(getConsumerClass()),
                androidx.window.core.c_2(consumerType, callback)
            )
            component.javaClass.getMethod(
                "addWindowLayoutInfoListener",
                Activity::class.java,
                getConsumerClass()
            ).invoke(component, activity, proxyInstance)
            val componentClass = component.javaClass
            return androidx.window.core.d_2(
                componentClass.getMethod("removeWindowLayoutInfoListener", getConsumerClass()),
                component,
                proxyInstance
            )
        } catch (throwable: Throwable) {
            // Any failure while loading, creating the proxy or invoking is rethrown as the caught
            // throwable itself. Reflective invocation failures arrive as
            // InvocationTargetException.
            throw rethrowUnchecked<RuntimeException>(throwable)
        }
    }

    /**
     * Shared target of every delegating method. It is a public mutable field, so its runtime type
     * must match whatever the called method casts it to.
     */
    @JvmField
    var delegate: Any? = null

    // Selects which of the shared behaviours this instance provides.
    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
        // Kind 9 starts with j_2.b(t1_2.b), 12 with a SelectionHolder and 16 with an empty
        // SparseArray. Kind 13 leaves delegate null, and every other kind gets an AtomicInteger at
        // 0.
        when (kind) {
            9 -> 
                delegate = j_2.b(t1_2.b)
            12 -> 
                delegate = SelectionHolder(0.toByte(), 1)
            // delegate stays null, so any method that casts it to a non-null type throws.
            13 -> { }
            16 -> 
                delegate = SparseArray<Any?>()
            else -> 
                delegate = AtomicInteger(0)
        }
    }

    constructor(flag: Boolean) {
        kind = 10
        delegate = AtomicBoolean(flag)
    }

    /**
     * Caller supplies both values, and nothing checks that delegate suits kind.
     */
    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Returns false with no side effect when menu is the presenter's own c. Otherwise menu must be
     * a CaptureRequest: its item id is stored in y and the call goes to e. The result is false
     * when e is null.
     */
    override fun onOpenSubMenu(menu: MenuRef): Boolean {
        val menuBarPresenter = delegate as androidx.appcompat.widget.l_2
        return when {
            menu === menuBarPresenter.c -> false
            else -> {
                menuBarPresenter.y = menu.unsafeCast<CaptureRequest>().item.id
                menuBarPresenter.e?.onOpenSubMenu(menu) ?: false
            }
        }
    }

    override fun onCloseMenu(menu: MenuRef, allMenusAreClosing: Boolean) {
        // A CaptureRequest submenu first closes the whole tree from its root menu. Every menu is
        // then forwarded to e when e is set.
        if (menu is CaptureRequest) {
            menu.parentMenu.rootMenu().close(false)
        }
        (delegate as androidx.appcompat.widget.l_2).e?.onCloseMenu(menu, allMenusAreClosing)
    }

    private fun onMenuChanged(menu: MenuRef) = Unit

    override fun onMenuUpdated(menu: MenuRef) {
        // Only kind 4 acts. It reads ActionMenuView's private mMenuBuilderCallback from delegate
        // and calls onMenuModeChange if it is set, which requires menu to be a MenuBuilder. Other
        // kinds ignore the call.
        when (kind) {
            4 -> (field(ActionMenuView::class.java, "mMenuBuilderCallback").get(delegate) as MenuBuilder.Callback?)
                ?.onMenuModeChange(menu as MenuBuilder)
            else -> { }
        }
    }

    override fun onMenuItemSelected(menu: MenuRef, item: MenuItem): Boolean =
        when (kind) {
            4 -> {
                val listener = field(ActionMenuView::class.java, "mOnMenuItemClickListener").get(delegate)
                // A missing listener yields false. Otherwise the listener's own result is
                // returned.
                listener != null && (listener as ActionMenuView.OnMenuItemClickListener).onMenuItemClick(item)
            }
            else -> {
                // Only the delegate's type is checked; no item is handled here.
                delegate as com.google.android.material.navigation.l_2
                false
            }
        }

    override fun getStartPositionUs(seekPositionUs: Long): Long = 0L

    override fun getSeekPositionUs(positionUs: Long, seekUs: Long): Long = 0L

    /**
     * Ignores positionUs and returns the limit: (5000, 2000) gives 2000.
     */
    override fun clampPositionUs(positionUs: Long, limitUs: Long): Long = limitUs

    override fun getVersionStep(): Long = 0L

    fun onUpdate(update: SourceStatus) {}

    fun onStatus(status: SourceStatus) {}

    override fun getRatio(value: Long): Long = 1L

    override fun onApplyWindowInsets(v: View, rootWindowInsets: WindowInsetsCompat): WindowInsetsCompat =
        when (kind) {
            23 -> {
                val appBarLayout = delegate as AppBarLayout
                ViewRegistry.views
                // Null is stored instead of the insets when the view does not fit system windows.
                val insets = if (appBarLayout.fitsSystemWindows) rootWindowInsets else null
                val lastInsets = field(AppBarLayout::class.java, "lastInsets")
                // Layout is requested only when the stored value changes, and Objects.equals
                // treats null against null as equal. With a status bar foreground and a top inset
                // of 24 the bar draws; with a top of 0 or no foreground it does not.
                if (!Objects.equals(lastInsets.get(appBarLayout), insets)) {
                    lastInsets.set(appBarLayout, insets)
                    // getTopInset() is package-private: it is the stored insets' top, 0 when none are stored.
                    appBarLayout.setWillNotDraw(!(appBarLayout.statusBarForeground != null && (insets?.systemWindowInsetTop ?: 0) > 0))
                    appBarLayout.requestLayout()
                }
                // Kind 23 passes the insets on unconsumed, while kind 24 and the default return
                // the insets with the system window insets consumed.
                rootWindowInsets
            }
            24 -> {
                val toolbarLayout = delegate as CollapsingToolbarLayout
                ViewRegistry.views
                val insets = if (toolbarLayout.fitsSystemWindows) rootWindowInsets else null
                val lastInsets = field(CollapsingToolbarLayout::class.java, "lastInsets")
                // Kotlin's != calls equals, so an equal but distinct insets object triggers no
                // layout.
                if (lastInsets.get(toolbarLayout) != insets) {
                    lastInsets.set(toolbarLayout, insets)
                    toolbarLayout.requestLayout()
                }
                rootWindowInsets.consumeSystemWindowInsets()
            }
            else -> {
                val realView = delegate as ScrimInsetsFrameLayout
                // The Rect is created on first use and reused afterwards. Each call overwrites it
                // with the four system window insets, for example left 0, top 63, right 0, bottom
                // 126.
                val rect = field(ScrimInsetsFrameLayout::class.java, "insets")
                if (rect.get(realView) == null) {
                    rect.set(realView, Rect())
                }
                (rect.get(realView) as Rect).set(rootWindowInsets.systemWindowInsetLeft, rootWindowInsets.systemWindowInsetTop, rootWindowInsets.systemWindowInsetRight, rootWindowInsets.systemWindowInsetBottom)
                // Called after the Rect is filled, so the hook sees the new values.
                ScrimInsetsFrameLayout::class.java.getDeclaredMethod("onInsetsChanged", WindowInsetsCompat::class.java)
                    .apply { isAccessible = true }.invoke(realView, rootWindowInsets)
                // Drawing is enabled only when the insets are not NONE and the inset foreground is set.
                realView.setWillNotDraw(!(!rootWindowInsets.systemWindowInsets.equals(Insets.NONE) && field(ScrimInsetsFrameLayout::class.java, "insetForeground").get(realView) != null))
                ViewRegistry.views
                // Schedules a redraw for the next animation frame so the scrim is drawn with the
                // updated rect.
                realView.postInvalidateOnAnimation()
                rootWindowInsets.consumeSystemWindowInsets()
            }
        }

    /**
     * The collector is wrapped in t_2 before the FlowContainer delegate receives it.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (delegate as FlowContainer).collect(t_2(collector))
    }

    override val data: Flow<Any?>
        get() = (delegate as DataStore<Any?>).data

    /**
     * Forwards to the wrapped DataStore, adapting transform in a new suspend lambda.
     */
    override suspend fun updateData(transform: suspend (t: Any?) -> Any?): Any? =
        (delegate as DataStore<Any?>).updateData { transform(it) }

    override fun isReady(): Boolean = true

    fun canHandle(uri: String): Boolean = false

    fun updateSelection(type: Int, value: Boolean) {
        val holder = delegate as SelectionHolder

        // Only true selects the type. False leaves the holder unchanged.
        if (value) {
            holder.select(type)
        }
    }

    override fun f(value: Int) = Unit

    override fun q(index: Int, fraction: Float) {}

    override fun onContinueLoading(source: Loadable) {
        // source is ignored. The period itself is reported to q.
        val mediaPeriod = delegate.unsafeCast<HlsMediaPeriod>()
        mediaPeriod.q.onContinueLoading(mediaPeriod)
    }

    override fun n(value: Int) = Unit

    // Unset time value.
    override fun getDelayUs(positionUs: Long, limitUs: Long): Long = -9223372036854775807L

    override fun getTimeoutUs(positionUs: Long, limitUs: Long): Long = 0L

    fun getTransition(): Transition? = null

    override fun getScale(positionUs: Long, limitUs: Long): Long = 1L
}

/**
 * Reified cast whose target type is inferred from the call site. With a non-null T, a null
 * receiver or a wrong type throws; with a nullable T, null passes through.
 */
private inline fun <reified T> Any?.unsafeCast(): T = this as T

/** A non-public field of a real AppCompat/Material class (no public member reads or writes it). */
private fun field(owner: Class<*>, name: String): java.lang.reflect.Field =
    owner.getDeclaredField(name).apply { isAccessible = true }
