/*
 * Builds a JSON dump of every live thread, with its title, state and backtrace, and singles out
 * the target thread. It returns that thread's entry paired with a ParsedThreadSnapshot of all
 * entries and the target's top frame.
 */
package app.session5

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ThreadDumpProvider(private val targetThread: Thread) : Function0<Pair<*, *>> {

    override fun invoke(): Pair<*, *> {
        val t = targetThread
        val allTraces = JSONArray()
        var crashedTrace = ""
        var crashedThreadInfo: JSONObject? = null

        for ((thread, stackTrace) in Thread.getAllStackTraces()) {
            try {
                val threadInfo = JSONObject()
                threadInfo.put("title", thread.name)
                threadInfo.put("state", thread.state)

                val backtrace = JSONArray()
                for (frame in stackTrace) {
                    backtrace.put(frame.toString())
                }
                threadInfo.put("backtrace", backtrace)

                if (thread == t) {
                    // This is the top frame as text. It stays empty when the target's stack is
                    // empty.
                    crashedTrace = stackTrace.firstOrNull()?.toString() ?: ""
                    crashedThreadInfo = threadInfo
                }
                allTraces.put(threadInfo)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // If the target was missing from the snapshot, its entry is built from its current stack.
        // That entry is not added to allTraces.
        if (crashedThreadInfo == null) {
            val fallback = JSONObject()
            fallback.put("title", t.name)
            fallback.put("state", t.state)
            val backtrace = JSONArray()
            for (frame in t.stackTrace) {
                backtrace.put(frame.toString())
            }
            fallback.put("backtrace", backtrace)
            crashedThreadInfo = fallback
        }

        return Pair(crashedThreadInfo, ParsedThreadSnapshot(allTraces, crashedTrace))
    }
}
