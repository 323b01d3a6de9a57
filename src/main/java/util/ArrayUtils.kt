package util

/** Array helpers. */
object ArrayUtils {
    /** Sets the slots from (inclusive) to (exclusive) to null. */
    @JvmStatic
    fun <T> clearRange(array: Array<T?>, from: Int, to: Int) {
        java.util.Arrays.fill(array, from, to, null)
    }
}
