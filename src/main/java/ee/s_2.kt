package ee

/** A request URL; [h] is its text. */
class s_2(val h: String)
