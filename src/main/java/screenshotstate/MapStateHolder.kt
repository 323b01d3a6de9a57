package screenshotstate

import android.graphics.Rect
import java.util.concurrent.CopyOnWriteArrayList

/** Rects (screen pixels) reported from outside the view tree, masked on the next frame only. */
class MapStateHolder {
    /** The map captured through the proxy handlers (app.ui.Map*Handler), set by reflection. */
    private var googleMap: Any? = null
    val occludeRects: MutableList<Rect?> = CopyOnWriteArrayList()
}
