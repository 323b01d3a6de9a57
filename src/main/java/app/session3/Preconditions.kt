package app.session3

object Preconditions {
    /** Returns arg, or throws NullPointerException with message when it is null. */
    @JvmStatic
    fun <T> checkNotNull(arg: T?, message: String): T {
        if (arg == null) throw NullPointerException(message)
        return arg
    }
}
