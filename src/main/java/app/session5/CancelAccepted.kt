package app.session5

/**
 * Cancel results: the cancel ran for the session, or it failed with a message.
 */
data class CancelAccepted(val localId: String, val reason: CancelReason) : AppComponents()

data class CancelFailed(val message: String) : AppComponents()
