package app.session5

/**
 * What triggered a cancel: the API (DefaultSessionSink), a data filter (IdleState2), the app
 * already in the background (ActiveState2) or a technical fault (CancelCause).
 */
abstract class IdleStatus2
