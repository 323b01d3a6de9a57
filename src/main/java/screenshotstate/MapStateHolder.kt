package screenshotstate

import android.graphics.Rect
import java.util.concurrent.CopyOnWriteArrayList

/** Rects (screen pixels) reported from outside the view tree, masked on the next frame only. */
class MapStateHolder {
    val occludeRects: MutableList<Rect?> = CopyOnWriteArrayList()
}
