/*
 * Maps each captured rect's view id to the identity hashes of that view's scrollable ancestors, by
 * finding the view under its root and walking up its parents.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.View
import com.uxcam.screenshot.capture.OcclusionSnapshot

/**
 * 스냅샷의 각 rect 뷰 id → 스크롤 가능한 상위 뷰들의 identityHashCode 목록 맵을 만든다.
 * 처리 중 예외가 난 항목은 건너뛴다.
 */
internal fun mapParentHierarchy(
    snapshot: OcclusionSnapshot,
    pixelCopy: PixelCopyScreenshotCapture,
) = LinkedHashMap<Int, List<Int>>().apply {
    for (rootSnapshot in snapshot.roots) {
        try {
            val viewRoot = rootSnapshot.rootData.view
            for (rect in rootSnapshot.rects) {
                // A failure on one rect skips only that rect, and the outer try skips a whole root
                // if reading its view fails.
                try {
                    val childHash = rect.viewId
                    val childView = pixelCopy.findViewByIdentity(childHash, viewRoot)
                    if (childView != null) {
                        val parentsIdentityHash = ArrayList<Int>()
                        var parent = childView.parent
                        // The walk stops at the first parent that is not a View, so ancestors are
                        // checked nearest first.
                        while (parent is View) {
                            val parentView: View = parent
                            if (pixelCopy.isScrollable(parentView)) {
                                parentsIdentityHash.add(System.identityHashCode(parentView))
                            }
                            parent = parentView.parent
                        }
                        // A rect whose view is not found gets no entry, a repeated viewId replaces
                        // the earlier list, and an empty list means no scrollable ancestor.
                        put(childHash, parentsIdentityHash)
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }
}
