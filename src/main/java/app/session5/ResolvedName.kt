package app.session5

/**
 * Represents a resolved screen name with its resolution effect
 */
data class ResolvedName(
  val name: String,
  val isManual: Boolean,
  val isFragment: Boolean,
  val resolutionEffect: Analytics
)
