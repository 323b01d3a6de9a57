package androidx.datastore.core

/** State holding data [b] at version [a]. */
class d_2<T>(@JvmField val b: T, version: Int) : q1_2<T>(version)
