package app.session5

/** The log tag of a debug message: the caller's simple class name. */
object DebugLog {
    @JvmStatic
    fun tag(owner: Any): String = owner.javaClass.simpleName
}
