package app.session5

/** Something whose whole content can be cleared at once. */
interface ClearAllReceiver {
    fun clearAll()
}

/** Call form of a clear-all action. */
fun interface ClearAllInvoker {
    fun invoke()
}
