package callbacks

/** Runs the window layout callbacks. */
fun interface Executor {
    fun execute(task: Runnable)
}
