package app.session5

/**
 * Whether memory management is set up (MemoryManagementInitializer), and the lock of its set-up.
 */
internal object HandlerHolder {
    @Volatile
    var initialized = false
    val lock = Any()
}
