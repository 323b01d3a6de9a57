/*
 * A Runnable that updates occlusion bookkeeping kept in an r3_2 instance, with mode choosing the
 * action. Mode 0, also the default, finds views under a root ViewGroup that match stored manual
 * descriptors and registers the new ones. Mode 1 removes the view from every inner map held in d
 * and from e. Any other value clears the view from b, records it in c, drops its descriptor from f
 * and passes it to r3_2.c.
 */
package com.uxcam.screenshot.viewocclusion

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.r3_2
import java.util.WeakHashMap

class OcclusionTask(
    private val view: View,
    private val state: r3_2,
    private val mode: Int = 0,
) : Runnable {
    /**
     * This constructor takes the same arguments in a different order, and mode has no default
     * here.
     */
    constructor(state: r3_2, view: View, mode: Int) : this(view, state, mode)

    override fun run() {
        when (mode) {
            MODE_ATTACH -> attachMatchingOverlays()
            MODE_DETACH -> detachOverlays()
            else -> evaluate()
        }
    }

    private fun evaluate() {
        (state.b as WeakHashMap<View, Any?>).remove(view)
        (state.c as WeakHashMap<View, Unit>)[view] = Unit
        val owner = ManualDescriptor.keyOf(view)
        if (owner != null) {
            (state.f as HashMap<ManualDescriptor, ManualDescriptorEntry>).remove(owner)
        }
        r3_2.c(view, state)
    }

    private fun attachMatchingOverlays() {
        val root = view as? ViewGroup ?: return
        if ((state.f as HashMap<ManualDescriptor, ManualDescriptorEntry>).isEmpty()) return

        val activity = ManualDescriptor.nameOf(root.context)
        val windowType = (root.layoutParams as? WindowManager.LayoutParams)?.type

        (state.f as HashMap<ManualDescriptor, ManualDescriptorEntry>).values.forEach { entry ->
            if (!entry.descriptor.matchesContext(activity, windowType)) return@forEach
            val candidate = entry.descriptor.findView(root) ?: return@forEach
            // A candidate already in c or b is skipped, so each found view is added to b and
            // passed to r3_2.c only once.
            if ((state.c as WeakHashMap<View, Unit>).containsKey(candidate)) return@forEach
            if ((state.b as WeakHashMap<View, Any?>).containsKey(candidate)) return@forEach
            (state.b as WeakHashMap<View, Any?>)[candidate] = Meta(entry.blockGestures)
            r3_2.c(candidate, state)
        }
    }

    private fun detachOverlays() {
        (state.d as WeakHashMap<View, WeakHashMap<View, Any?>>).values.forEach { it.remove(view) }
        (state.e as WeakHashMap<View, Boolean>).remove(view)
    }

    companion object {
        const val MODE_ATTACH: Int = 0
        const val MODE_DETACH: Int = 1
    }
}
