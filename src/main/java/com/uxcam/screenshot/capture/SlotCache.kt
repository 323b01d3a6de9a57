package com.uxcam.screenshot.capture

/** Slots of the marker snapshot table. */
class SlotCache {
    /** Stores the snapshot drawn under a marker pattern into its slot. */
    fun interface Writer {
        fun write(pattern: Int, snapshot: OcclusionSnapshot?)
    }
}
