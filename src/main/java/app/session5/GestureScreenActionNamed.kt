package app.session5

/**
 * Data class to hold gesture screen action information
 */
data class GestureScreenActionNamed(
  val gestureId: Long, val contentName: String
) : Analytics()
