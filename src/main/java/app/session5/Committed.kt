/*
 * Analytics event that carries the name of the screen it concerns.
 */
package app.session5

data class Committed(
    val screenName: String
) : Analytics()
