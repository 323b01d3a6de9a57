package animation

/** Window insets: the four sides and the implementation that consumes them. */
class InsetsCompat(
    private val leftInset: Int,
    private val topInset: Int,
    private val rightInset: Int,
    private val bottomInset: Int
) {
    @JvmField
    val impl = Impl(this)

    fun left(): Int = leftInset
    fun top(): Int = topInset
    fun right(): Int = rightInset
    fun bottom(): Int = bottomInset

    class Impl(private val owner: InsetsCompat) {
        /** The insets with every side consumed. */
        fun consumed(): InsetsCompat = InsetsCompat(0, 0, 0, 0)

        /** Which sides are inset: NONE when all four are zero. */
        fun insets(): Any =
            if (owner.leftInset == 0 && owner.topInset == 0 && owner.rightInset == 0 && owner.bottomInset == 0)
                app.text.Direction.NONE else app.text.Direction.ALL
    }
}
