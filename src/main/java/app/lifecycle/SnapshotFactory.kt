package app.lifecycle

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.uxcam.screenaction.models.UXCamView
import ec.DrawableViewEntry
import ec.ViewState
import gc.ScreenActionSnapshot

/** Snapshots the shown views of the window roots at touch down, bottom first. */
object SnapshotFactory {
    @JvmStatic
    fun create(screenName: String, views: List<DrawableViewEntry?>?): ScreenActionSnapshot {
        val trail = ArrayList<ViewState>()
        views?.forEach { entry -> if (entry != null) collect(entry.view, trail) }
        return ScreenActionSnapshot(screenName, trail, null, 0, 0)
    }

    private fun collect(view: View, trail: MutableList<ViewState>) {
        if (!view.isShown) return
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val rect = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        val uxView = UXCamView(view, rect)
        trail.add(ViewState(view.id, "", rect, trail.size, view.javaClass.name, uxView, null))
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collect(view.getChildAt(i), trail)
        }
    }
}
