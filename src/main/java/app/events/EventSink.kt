package app.events

/** Empties a list it is handed. */
interface EventSink {
    fun clearList(list: Any)
}
