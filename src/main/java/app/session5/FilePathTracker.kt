/*
 * Records files by absolute path: track adds the path to a concurrent set and to an
 * insertion-ordered list, while untrack removes it from the set alone.
 */
package app.session5

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FilePathTracker {

    companion object {
        val defaultTracker by lazy { FileTrackerFactory() }
    }

    val trackedPaths = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val orderedPaths = CopyOnWriteArrayList<String>()

    fun untrack(file: File) {
        trackedPaths.remove(file.absolutePath)
    }

    fun track(file: File) {
        val path = file.absolutePath
        trackedPaths.add(path)
        // addIfAbsent keeps each path at the place of its first track, even after an untrack and a
        // later track.
        orderedPaths.addIfAbsent(path)
    }
}
