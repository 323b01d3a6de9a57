package app.session5

/**
 * Logs show the shared AlreadyInProgress name, but equality and copy still use localId.
 */
data class AlreadyInProgressLocal(
    val localId: String,
) : Placeholder() {
    // Reported under the shared AlreadyInProgress name.
    override fun toString(): String = "AlreadyInProgress(localId=$localId)"
}
