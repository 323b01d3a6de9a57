package app.session5

import android.app.Activity
import android.graphics.Rect
import ec.DrawableViewEntry

/** The window roots of an activity that gestures are looked up in. */
class ViewFinder {
    fun findViews(activity: Activity, filters: Any?): List<DrawableViewEntry?>? {
        val window = activity.window ?: return null
        val root = window.peekDecorView() ?: return null
        val location = IntArray(2)
        root.getLocationOnScreen(location)
        val bounds = Rect(location[0], location[1], location[0] + root.width, location[1] + root.height)
        return listOf(DrawableViewEntry(root, bounds, window.attributes))
    }

    /** The activity's window roots to capture; none when its window has no decor view yet. */
    fun resolveOcclusions(activity: Activity, width: Int): List<DrawableViewEntry> = findViews(activity, null).orEmpty().filterNotNull()
}
