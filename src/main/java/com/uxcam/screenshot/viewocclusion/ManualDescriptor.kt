/*
 * Describes a view so it can be found again later: by id when it has one, otherwise by a
 * child-index path from a root, always checked against the exact class name. Activity class name
 * and window type scope the match. keyOf builds a descriptor from a live view, findView resolves
 * it inside a view group, and matchesContext filters descriptors by context. equals and hashCode
 * let descriptors act as set or map keys.
 */
package com.uxcam.screenshot.viewocclusion

import android.view.View
import android.view.ViewGroup

internal class ManualDescriptor(
    val viewId: Int,
    val contextSignature: String?,
    val windowType: Int?,
    val hierarchyPath: List<Int>?,
    val viewClassName: String
) {


    /**
     * Compares the exact runtime class name, so a subclass of the recorded class does not match.
     */
    fun matchesViewClass(view: View): Boolean {
        return view.javaClass.name == viewClassName
    }


    /**
     * A view found by id but of another class does not end the search; the path is still tried.
     * Example: path [1, 0] gives group.getChildAt(1).getChildAt(0). A non-group step or an
     * out-of-range index returns null.
     */
    fun findView(group: ViewGroup): View? {
        // Try by viewId first
        if (viewId != View.NO_ID) {
            val byId = group.findViewById<View>(viewId)
            if (byId != null && matchesViewClass(byId)) return byId
        }

        // Then try hierarchy path
        if (hierarchyPath != null) {
            if (hierarchyPath.isNotEmpty()) {
                var currentView: View = group
                for (index in hierarchyPath) {
                    val currentGroup = currentView as? ViewGroup ?: return null
                    if (index < 0 || index >= currentGroup.childCount) return null
                    currentView = currentGroup.getChildAt(index)
                }
                return if (matchesViewClass(currentView)) currentView else null
            }

            // An empty path: class name match on the root itself
            return if (matchesViewClass(group)) group else null
        }
        return null
    }


    /**
     * A null field in the descriptor matches anything. A descriptor with a null windowType accepts
     * every window type, while a non-null one must equal the argument.
     */
    fun matchesContext(signature: String?, windowType: Int?): Boolean {
        val signatureMatches = this.contextSignature == null || this.contextSignature == signature
        val windowTypeMatches = this.windowType == null || this.windowType == windowType
        return signatureMatches && windowTypeMatches
    }

    /**
     * When both descriptors have ids, only the id and context fields decide equality, and path and
     * class are ignored. Otherwise id is ignored, and path and class name must also match.
     * Example: two descriptors with id 42 and the same context are equal even when their paths
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ManualDescriptor) return false

        return when {
            viewId != View.NO_ID && other.viewId != View.NO_ID -> {
                viewId == other.viewId &&
                        contextSignature == other.contextSignature &&
                        windowType == other.windowType
            }
            else -> {
                contextSignature == other.contextSignature &&
                        windowType == other.windowType &&
                        hierarchyPath == other.hierarchyPath &&
                        viewClassName == other.viewClassName
            }
        }
    }

    override fun hashCode(): Int {
        // Only the fields that every equals branch compares; a null contextSignature hashes to 0.
        val result = contextSignature.hashCode()
        return 31 * result + (windowType ?: 0)
    }

    override fun toString(): String =
        "ManualDescriptor(viewId=$viewId, contextSignature=$contextSignature, windowType=$windowType, " +
            "hierarchyPath=$hierarchyPath, viewClassName=$viewClassName)"

    companion object {
        /** The activity class name a view's context belongs to, unwrapping context wrappers. */
        fun nameOf(context: android.content.Context?): String? {
            var c = context
            // Walks the baseContext chain until it finds an Activity. It returns null when the
            // chain reaches a context that is not a wrapper.
            while (c is android.content.ContextWrapper) {
                if (c is android.app.Activity) return c.javaClass.name
                c = c.baseContext
            }
            return null
        }

        /** The descriptor that finds this view again: id, activity, window type and child-index path. */
        fun keyOf(view: View): ManualDescriptor? {
            val root = view.rootView ?: return null
            val path = ArrayList<Int>()
            var current = view
            // Builds the path from the view up to its root by prepending each index. Example:
            // child 2 of a group that is child 0 of the root gives [0, 2]. It returns null if a
            // parent that is not a ViewGroup comes before the root.
            while (current !== root) {
                val parent = current.parent as? ViewGroup ?: return null
                path.add(0, parent.indexOfChild(current))
                current = parent
            }
            // The window type is set only when the root's layout params are
            // WindowManager.LayoutParams. Otherwise it is null, which matchesContext treats as any
            // window type.
            val windowType = (root.layoutParams as? android.view.WindowManager.LayoutParams)?.type
            return ManualDescriptor(view.id, nameOf(view.context), windowType, path, view.javaClass.name)
        }
    }
}
