package com.uxcam.screenshot.capture

/**
 * Data class for tracking scroll positions
 */
data class ScrollPosition(
    val scrollX: Int,
    val scrollY: Int,
    val viewId: Int,
    val parentScrollableId: Int? = null
)
