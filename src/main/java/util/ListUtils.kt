package util

/** List helpers. */
object ListUtils {
    /** A copy of [list] that later changes to [list] don't reach. */
    @JvmStatic
    fun <T> process(list: List<T>): List<T> = list.toList()
}
