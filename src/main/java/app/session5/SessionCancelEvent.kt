package app.session5

/**
 * Base of the events the cancel tracker emits and logs.
 */
abstract class SessionCancelEvent
