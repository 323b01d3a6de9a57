/*
 * Pairs a key string with an asc flag as a value-equal data class.
 */
package sort

data class OrderByCond(val key: String, val asc: Boolean)
