package finder

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

/**
 * Finds the surface views under a root view, depth first; a surface view's own children are not
 * searched.
 */
class SurfaceViewFinder {
    fun collectSurfaceViews(view: View, surfaces: ArrayList<SurfaceView>) {
        if (view is SurfaceView) {
            surfaces.add(view)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectSurfaceViews(view.getChildAt(i), surfaces)
            }
        }
    }
}
