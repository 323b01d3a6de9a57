package androidx.datastore.core

/** State after a failed read: the next state replaces it. */
class f1_2<T>(@JvmField val error: Throwable, version: Int) : q1_2<T>(version)
