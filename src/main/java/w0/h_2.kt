package w0

/** A content item over [a]. */
class h_2(val a: e_2)
