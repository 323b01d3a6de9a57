package androidx.datastore.core

/** A data store state with its version [a]. */
abstract class q1_2<T>(@JvmField val a: Int)
