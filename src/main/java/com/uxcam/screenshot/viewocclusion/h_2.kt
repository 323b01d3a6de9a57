package com.uxcam.screenshot.viewocclusion

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Counters of the sensitive-field scans (project code, named by the shrinker): a calls, b total
 * ms, d views found; c, e, f, g, h, i, j, k the tree-walk totals the averages read.
 */
object h_2 {
    @JvmField val a = AtomicInteger()
    @JvmField val b = AtomicLong()
    @JvmField val c = AtomicInteger()
    @JvmField val d = AtomicInteger()
    @JvmField val e = AtomicInteger()
    @JvmField val f = AtomicInteger()
    @JvmField val g = AtomicInteger()
    @JvmField val h = AtomicInteger()
    @JvmField val i = AtomicInteger()
    @JvmField val j = AtomicInteger()
    @JvmField val k = AtomicInteger()
}
