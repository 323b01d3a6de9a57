package app.emoji

import java.util.concurrent.ThreadFactory

/** Names its threads [name] and gives them [priority] (0 keeps the default). */
class ThreadFactoryBuilder(private val name: String, private val priority: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        val thread = Thread(runnable, name)
        if (priority != 0) thread.priority = priority
        return thread
    }
}
