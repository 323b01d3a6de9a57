package app.lockmanager

/** Owns a lock holder (wake lock or Wi-Fi lock manager). */
class LockManager(@JvmField val lockHolder: Any?)
