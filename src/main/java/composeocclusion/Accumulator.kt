package composeocclusion

import android.view.View
import com.uxcam.screenaction.models.OccludeComposable
import java.util.concurrent.CopyOnWriteArrayList
import windows.WindowRoot

/**
 * Composables marked for occlusion. [composables] is filled by the compose side; a capture reads
 * those whose view is attached under one of the roots set by [updateRoots].
 */
class Accumulator {
    val composables: MutableList<OccludeComposable> = CopyOnWriteArrayList()

    @Volatile
    private var roots: List<View> = emptyList()

    fun updateRoots(viewRoots: List<WindowRoot>) {
        roots = viewRoots.map { it.view.rootView }
    }

    fun occludeComposables(): List<OccludeComposable> =
        composables.filter { composable -> composable.view.get()?.let { it.rootView in roots } == true }
}
