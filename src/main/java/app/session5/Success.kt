/*
 * Analytics result that carries the screen name it applies to.
 */
package app.session5

data class Success(
    val screenName: String,
) : Analytics()
