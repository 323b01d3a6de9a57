package xb

/** A verification listener kept by the session repository: told whether the session was verified. */
class VerificationCallback(@JvmField val callback: Listener) {
    fun interface Listener {
        fun success(verified: Boolean)
    }
}
