package app.session5

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The app's screen video controller once it exists: [ready] and [result] hold it, and listeners
 * added before that run when [publish] hands it over.
 */
class ControllerScope {
    val ready = AtomicBoolean(false)
    val result = AtomicReference<ScreenVideoController?>()
    private val listeners = CopyOnWriteArrayList<(ScreenVideoController?) -> Unit>()

    fun addListener(listener: (ScreenVideoController?) -> Unit) {
        listeners.add(listener)
    }

    fun publish(controller: ScreenVideoController) {
        result.set(controller)
        ready.set(true)
        while (true) {
            val listener = listeners.firstOrNull() ?: break
            if (listeners.remove(listener)) listener(controller)
        }
    }

    companion object {
        @JvmField
        val shared = ControllerScope()
    }
}

internal fun currentAppScope(): ControllerScope = ControllerScope.shared
