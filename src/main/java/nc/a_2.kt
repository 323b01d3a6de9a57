package nc

/** Screen tracker whose position [d] cleanup resets to -1; [l] holds the shared instance. */
class a_2 {
    @JvmField
    val d = Position()

    class Position {
        @JvmField
        var a = -1
    }

    companion object {
        @JvmField
        var l: a_2? = null
    }
}
