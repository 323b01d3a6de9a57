package composeocclusion

import com.uxcam.screenaction.models.OccludeComposable
import ec.DrawableViewEntry
import java.util.concurrent.CopyOnWriteArrayList

/** The composables marked for occlusion, kept for the window roots of the current frame. */
class Accumulator {
    private val composables = CopyOnWriteArrayList<OccludeComposable>()
    @Volatile
    private var roots: List<DrawableViewEntry> = emptyList()

    fun add(composable: OccludeComposable) {
        composables.add(composable)
    }

    /** Sets the frame's roots and drops composables whose view is gone. */
    fun updateRoots(roots: List<DrawableViewEntry>) {
        this.roots = roots
        composables.removeAll { it.view.get() == null }
    }

    /** The marked composables whose view sits under one of the current roots. */
    fun occludeComposables(): List<OccludeComposable> = composables.filter { c ->
        val view = c.view.get() ?: return@filter false
        roots.any { it.view.rootView === view.rootView }
    }

    fun hasContent(): Boolean = composables.isNotEmpty()
}
