package app.locks

/** Holds a system lock (PowerManager.WakeLock or WifiManager.WifiLock); null until acquired. */
class LockHolder {
    @JvmField
    var lock: Any? = null
}
