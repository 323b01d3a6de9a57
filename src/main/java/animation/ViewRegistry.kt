package animation

import android.view.View
import java.util.WeakHashMap

/** Views touched by the insets roles. */
object ViewRegistry {
    @JvmField
    val views: MutableMap<View, Any?> = WeakHashMap()
}
