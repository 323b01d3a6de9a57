/*
 * Keeps the latest occlusion snapshot per WebView identity hash, so OcclusionDetector can fall
 * back to recent results when a scan times out. Entries live for CACHE_TTL_MS from the time they
 * are stored. getSnapshot drops an expired entry when it reads it, while getValidSnapshots only
 * filters expired entries out. The map is a ConcurrentHashMap, and inserting a new key into a full
 * cache first evicts the entry with the oldest store time.
 */
package com.uxcam.screenshot.viewocclusion

import android.os.SystemClock
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import java.util.concurrent.ConcurrentHashMap

class WebViewCache {

    /**
     * Keyed by the System.identityHashCode of the WebView, as set by OcclusionDetector.
     */
    internal val entries = ConcurrentHashMap<Int, CachedEntry>()

    fun getSnapshot(webViewId: Int): WebViewRectSnapshot? {
        val entry = entries[webViewId] ?: return null
        val age = SystemClock.uptimeMillis() - entry.timestamp

        // An entry exactly CACHE_TTL_MS old is still served; e.g. stored at 5000 and read at 6200,
        // its age of 1200 exceeds 1000 and the entry is removed.
        if (age > CACHE_TTL_MS) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                // Logging failures are printed and never stop the lookup.
                try {
                    Verbose.logInternal(
                        "UXCam-WebViewCache Cache entry for WebView $webViewId expired (age: ${age}ms, ttl: ${CACHE_TTL_MS}ms)",
                        Verbose.LogLevel.DEBUG,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            entries.remove(webViewId)
            return null
        }

        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "UXCam-WebViewCache Cache hit for WebView $webViewId (age: ${age}ms)",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return entry.snapshot
    }

    fun getValidSnapshots(): List<WebViewRectSnapshot> {
        val now = SystemClock.uptimeMillis()
        // Expired entries stay in the map here; only getSnapshot removes them.
        val valid = entries.values
            .filter { now - it.timestamp <= CACHE_TTL_MS }
        return valid.map { it.snapshot }
    }

    fun putSnapshot(webViewId: Int, snapshot: WebViewRectSnapshot) {
        // Eviction happens only for a new key; replacing an existing WebView's entry keeps the
        // size unchanged and refreshes its timestamp.
        if (entries.size >= MAX_CACHE_SIZE && !entries.containsKey(webViewId)) {
            val oldest = entries.entries.minByOrNull { it.value.timestamp }
            oldest?.key?.let {
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "UXCam-WebViewCache Cache full, evicting WebView $it",
                            Verbose.LogLevel.DEBUG,
                            tag
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                entries.remove(it)
            }
        }

        // The entry's timestamp is the insertion time, not the snapshot's capture time.
        entries[webViewId] = CachedEntry(snapshot)
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "UXCam-WebViewCache Cached snapshot for WebView $webViewId (${snapshot.rects.size} rects)",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private companion object {
        const val CACHE_TTL_MS = 1000L
        /**
         * With five entries stored, a sixth distinct WebView evicts the one stored earliest.
         */
        const val MAX_CACHE_SIZE = 5
    }
}
