package app.semantics

import android.view.View
import java.lang.reflect.Field

/** Looks up a declared field by name, made accessible; null when absent. */
private fun declaredField(cls: Class<*>?, name: String): Field? = try {
    cls?.getDeclaredField(name)?.apply { isAccessible = true }
} catch (e: Throwable) {
    null
}

/** The View.mListenerInfo field. */
object ListenerInfoFieldLookup {
    @JvmField
    val instance: () -> Field? = { declaredField(View::class.java, "mListenerInfo") }
}

/** The AndroidComposeView class's own view field, looked up by reflection. */
object AndroidComposeViewLoader {
    @JvmField
    val instance: () -> Field? = {
        declaredField(runCatching { Class.forName("androidx.compose.ui.platform.AndroidComposeView") }.getOrNull(), "view")
    }
}

/** The AndroidComposeView semanticsOwner field. */
object SemanticsOwnerFieldLookup {
    @JvmField
    val instance: () -> Field? = {
        declaredField(runCatching { Class.forName("androidx.compose.ui.platform.AndroidComposeView") }.getOrNull(), "semanticsOwner")
    }
}

/** Wraps a view's own touch listener, passing every event on; index numbers the view in its category. */
class ViewTouchListener(val wrapped: View.OnTouchListener?, var index: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: android.view.MotionEvent): Boolean = wrapped?.onTouch(v, event) ?: false
}
