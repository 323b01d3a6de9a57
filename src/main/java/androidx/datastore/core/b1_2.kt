package androidx.datastore.core

/** Final state: the store is closed and keeps it. */
class b1_2<T>(@JvmField val error: Throwable) : q1_2<T>(Int.MAX_VALUE)
