/*
 * Exposes RecycledBitmapFilter through the java.util.function.Predicate interface for Java-style
 * APIs.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import java.util.function.Predicate

/** Wraps [RecycledBitmapFilter] as a Java Predicate */
internal class PredicateAdapter(
    private val function: RecycledBitmapFilter
) : Predicate<Any?> {

    override fun test(e: Any?): Boolean {
        // Generic types are erased, so only the Map.Entry part of the cast is checked; a null or
        // non-entry argument throws here.
        @Suppress("UNCHECKED_CAST")
        return function(e as Map.Entry<String, Bitmap>)
    }
}
