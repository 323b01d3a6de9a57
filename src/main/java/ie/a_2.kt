package ie

/** Holds three values; [kind] tells what they are. */
class a_2(val a: Any?, val kind: Int, val b: Any?, val c: Any?)
