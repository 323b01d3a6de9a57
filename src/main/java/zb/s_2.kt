package zb

/** Recording metrics that cleanup resets: [a] running, [b] start time, [c] description, [d] done. */
class s_2 {
    @JvmField
    var a = false

    @JvmField
    var b = 0L

    @JvmField
    var c: Any? = null

    @JvmField
    var d = false

    companion object e {
        private val current = s_2()

        @JvmStatic
        fun j(): s_2 = current
    }
}
