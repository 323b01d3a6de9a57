package g9

/** A request: method ([b]), URL ([c]) and headers ([d]). */
class r_2(val b: Any?, val c: Any?, val d: Any?)
