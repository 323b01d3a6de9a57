/*
 * Pairs a cached WebView snapshot with the uptime at which it was stored, used for expiry and
 * eviction.
 */
package com.uxcam.screenshot.viewocclusion

import android.os.SystemClock
import com.uxcam.screenshot.capture.WebViewRectSnapshot

internal data class CachedEntry(
    val snapshot: WebViewRectSnapshot,
    val timestamp: Long = SystemClock.uptimeMillis()
)
