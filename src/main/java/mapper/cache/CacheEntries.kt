package mapper.cache

import gesture.PendingTap
import java.util.concurrent.CopyOnWriteArrayList

/** Payloads a cross-platform layer sent for taps (group, index) not yet matched to a gesture. */
class CacheEntries {
    val entries: MutableList<PendingTap> = CopyOnWriteArrayList()
}
