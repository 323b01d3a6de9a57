package zb

/** Holds its three parts. */
class g0_2(val a: Any?, val b: Any?, val c: Any?)
