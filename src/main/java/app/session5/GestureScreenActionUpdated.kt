/*
 * Analytics event carrying a gesture's id with optional responsiveness and screen-action JSON.
 */
package app.session5

data class GestureScreenActionUpdated(
  val gestureId: Long, val responsive: Boolean?, val screenActionJson: String?
) : Analytics()
