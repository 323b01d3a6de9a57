package v1

/** One-shot flag: the next stopped session may upload over mobile data. */
class l_2 {
    companion object {
        @JvmField
        @Volatile
        var d = false
    }
}
