package wa

/** A node of a prefix-code tree: children for bit 0 ([a]) and 1 ([b]), its symbol, on-zero-path and leaf flags. */
class d_2 {
    var a: d_2? = null
    var b: d_2? = null
    var c = 0
    var d = false
    var e = false
}
