package app.session5

/**
 * Status of a session's stop or upload (Stopping, AlreadyStopping, upload success/failure,
 * no tokens, not ready, invalid id).
 */
abstract class SessionStatus
