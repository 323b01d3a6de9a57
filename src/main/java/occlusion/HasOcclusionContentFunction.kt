/*
 * Reports whether occlusion content may be present, for use as an occlusion check. It looks at the
 * shared ScreenTagger's maps and occlusion source, and then at recently updated WebView cache
 * entries owned by the given OcclusionManager. If any of these show something to occlude, or a
 * check throws, the answer is true.
 */
package occlusion

import android.os.SystemClock
import java.util.WeakHashMap
import tagging.ScreenTagger

class HasOcclusionContentFunction(
    private val receiver: OcclusionManager
) : () -> Boolean {

    override fun invoke(): Boolean {
        try {
            if (ScreenTagger.sharedInstance == null) {
                ScreenTagger.sharedInstance = ScreenTagger()
            }
            val tagger = ScreenTagger.sharedInstance!!
            val tagMaps = tagger.tagMaps
            // When the weak map in tagMaps.b has any entries, all the other checks are skipped and
            // control falls through to return true.
            if ((tagMaps.b as WeakHashMap<*, *>).isEmpty()) {
                val screenMaps = (tagMaps.d as WeakHashMap<*, *>).values
                if (screenMaps.any { !(it as WeakHashMap<*, *>).isEmpty() }) {
                    return true
                }
                if (!tagger.getOcclusionSource().hasContent()) {
                    val cache = receiver.webViewCache
                    if (cache != null) {
                        val entries = cache.entries
                        if (!entries.isEmpty()) {
                            // Uses the same uptime clock as the entry timestamps, and the bound is
                            // inclusive. With now 10000, an entry stamped 9000 gives 1000 and
                            // counts, while one stamped 8999 gives 1001 and does not.
                            val now = SystemClock.uptimeMillis()
                            // Only entries updated within the last second count
                            if (entries.values.any { now - it.timestamp <= 1000L }) {
                                return true
                            }
                        }
                    }
                    return false
                }
            }
        } catch (e: Exception) {
            // Any failure is treated as having occlusion content
        }
        // Reached when tagMaps.b is non-empty, when the occlusion source has content, or after an
        // exception.
        return true
    }
}
