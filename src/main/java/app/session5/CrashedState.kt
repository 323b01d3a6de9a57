package app.session5

/**
 * The lifecycle state a start is in while its recording service is still coming up.
 */
object CrashedState : SessionKey()
