package com.uxcam.screenshot.viewocclusion

import java.util.concurrent.atomic.AtomicInteger

/** Counters of the batches of sensitive fields registered per window root. */
object OcclusionStats {
    @JvmField val batchCount = AtomicInteger()
    @JvmField val trackedViewCount = AtomicInteger()
    @JvmField val skippedViewCount = AtomicInteger()
}
