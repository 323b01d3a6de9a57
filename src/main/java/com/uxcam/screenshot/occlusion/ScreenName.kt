/*
 * Normalizes a screen name by trimming it and lowercasing it with the root locale, so " Login "
 * and "login" are equal and hash alike as map keys.
 */
package com.uxcam.screenshot.occlusion

import java.util.Locale

internal class ScreenName(raw: String) {
    val value: String = raw.trim().lowercase(Locale.ROOT)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenName) return false
        return value == other.value
    }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
