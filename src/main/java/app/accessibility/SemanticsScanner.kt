/*
 * Turns a Compose semantics tree found inside an Android view hierarchy into a flat list of
 * ViewState records with screen-space bounds. collectElements finds the Compose host view, reads
 * its SemanticsOwner through a reflected field and gets the root SemanticsNode. collectNode then
 * walks the tree depth-first and passes each node whose type is in interactiveRoles to
 * createElement. Both reflected fields are resolved lazily once and shared by every call, and a
 * reflection failure gives null, which ends in an empty list.
 */
package app.accessibility

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ec.DrawableViewEntry
import ec.ViewState
import app.semantics.AccessibilityNodeType
import app.semantics.AndroidComposeViewLoader
import app.semantics.SemanticsOwnerFieldLookup
import java.lang.reflect.Field

object SemanticsScanner {

    val viewField: Field? by lazy(AndroidComposeViewLoader.instance)

    val semanticsOwnerField: Field? by lazy(SemanticsOwnerFieldLookup.instance)

    val interactiveRoles = setOf(
        AccessibilityNodeType.RADIO_BUTTON,
        AccessibilityNodeType.BUTTON,
        AccessibilityNodeType.EDIT_TEXT,
        AccessibilityNodeType.IMAGE,
        AccessibilityNodeType.SWITCH,
        AccessibilityNodeType.SEEK_BAR,
        AccessibilityNodeType.TEXT,
    )

    fun createElement(
        node: SemanticsNode,
        configuration: SemanticsConfiguration,
        type: AccessibilityNodeType,
        point: Point,
        screenTag: String
    ): ViewState {

        // The bounds are moved from window to screen coordinates by the host view's screen
        // location and grown by 4 px on each side; for example, window bounds 10,20,110,60 with
        // point (0,100) give Rect(6,116,114,164).
        val rect = Rect(
            node.boundsInWindow.left.toInt() + point.x - 4,
            node.boundsInWindow.top.toInt() + point.y - 4,
            node.boundsInWindow.right.toInt() + point.x + 4,
            node.boundsInWindow.bottom.toInt() + point.y + 4
        )

        val accessibilityText = configuration.getOrNull(SemanticsProperties.Text)
            ?.firstOrNull()?.text

        val contentDescription = configuration.getOrNull(SemanticsProperties.ContentDescription)
            ?.firstOrNull()

        val semanticsTag = configuration.getOrNull(SemanticsProperties.TestTag)

        // Picks the first present value of content description, text and test tag, in that order,
        // else an empty string; the unmodified descriptor becomes the label.
        val descriptor = when {
            contentDescription != null -> contentDescription
            accessibilityText != null -> accessibilityText
            semanticsTag != null -> semanticsTag
            else -> ""
        }

        // Spaces are removed, letters are lowercased and only the last 22 characters are kept, so
        // "Submit Order" becomes "submitorder".
        val sanitizedDescriptor = descriptor.replace(" ", "").lowercase()
        var id = sanitizedDescriptor.takeLast(22)
        val viewType = type.javaClassName

        // A test tag, when present, replaces the sanitized descriptor in the id; with screenTag
        // "Home", no tag and description "Submit Order", the id is "Home/" plus viewType plus
        // "/submitorder".
        id = if (screenTag.isNotEmpty()) {
            "$screenTag/$viewType/${semanticsTag ?: id}"
        } else {
            "$viewType/${semanticsTag ?: id}"
        }

        val element = ViewState(node.id, id, rect, 0, viewType, null, null).apply {
            setLabel(descriptor)
            elementType = type.typeKey
        }

        return element
    }

    fun collectElements(
        viewRoot: DrawableViewEntry,
        screenTag: String,
        isCompose: Boolean
    ): List<ViewState> {
        val base = viewRoot.view
        if (base !is ViewGroup) return emptyList()
        val bounds = viewRoot.bounds

        // With isCompose set, the search matches AndroidComposeView by its exact class name and
        // reads the owner from that view; otherwise it finds the first ComposeView and reads the
        // owner from that view's first child.
        val root: SemanticsNode? = if (isCompose) {
            findAndroidComposeView(base)?.getRootNodeOf()
        } else {
            findComposeView(base)?.getComposeRootNode()
        }

        if (root == null) return emptyList()

        val location = IntArray(2)
        base.getLocationOnScreen(location)
        val point = Point(location[0], location[1])

        val results = ArrayList<ViewState>()
        try {
            // The root entry's bounds height is the limit for node tops; an exception that escapes
            // the walk still returns the elements gathered so far.
            collectNode(bounds.height(), results, point, screenTag, root)
        }  catch (e: Exception) {
            e.message
        }
        return results
    }

    fun collectNode(
        topFilter: Int,
        out: ArrayList<ViewState>,
        point: Point,
        screenTag: String,
        node: SemanticsNode
    ) {
        try {
            // A node and its whole subtree are skipped when its top lies below topFilter or its
            // bottom is 0 or less, so only nodes that overlap the range 0 to topFilter are kept.
            if (node.boundsInWindow.top > topFilter || node.boundsInWindow.bottom <= 0) return

            val config = node.config
            val type = AccessibilityNodeType.fromConfig(config)

            if (type in interactiveRoles) {
                if (type == AccessibilityNodeType.RADIO_BUTTON) {
                    // The result is not used; radio buttons are added either way.
                    config.getOrNull(SemanticsProperties.Text)?.isEmpty()
                }
                out += createElement(node, config, type, point, screenTag)
            }

            // Children are visited even when the parent is not interactive, and parents are added
            // before their children; each call catches its own errors, so a failure drops only
            // that node's remaining subtree.
            for (child in node.children) {
                collectNode(topFilter,out, point, screenTag, child)
            }
        } catch (e: Exception) {
            e.message
        }
    }

    fun ComposeView.getComposeRootNode(): SemanticsNode? = runCatching {
        getChildAt(0)?.getSemanticsOwner()?.rootSemanticsNode
    }.onFailure { it.message }.getOrNull()

    fun View.getRootNodeOf(): SemanticsNode? = runCatching {
        getSemanticsOwner()?.rootSemanticsNode
    }.onFailure { it.message }.getOrNull()

    fun View.getSemanticsOwner(): SemanticsOwner? {
        val field = semanticsOwnerField
        // Null when the reflected field could not be found or when it holds something other than a
        // SemanticsOwner.
        return field?.get(this) as? SemanticsOwner
    }

    /**
     * Searches depth-first in child order and tests a child before descending into it, so the
     * first ComposeView met on that path is returned.
     */
    fun findComposeView(group: ViewGroup): ComposeView? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ComposeView) return child
            if (child is ViewGroup) {
                findComposeView(child)?.let { return it }
            }
        }
        return null
    }

    fun findAndroidComposeView(group: ViewGroup): View? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if(child::class.java.name == "androidx.compose.ui.platform.AndroidComposeView") {
                return child
            } else if (child is ViewGroup) {
                findAndroidComposeView(child)?.let { return it }
            }
        }
        return null
    }
}
