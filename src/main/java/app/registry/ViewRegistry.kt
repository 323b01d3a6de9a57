package app.registry

import android.view.View
import java.util.Collections
import java.util.WeakHashMap

/** Views whose touch listener is already wrapped; held weakly. */
class ViewRegistry {
    val views: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
}
