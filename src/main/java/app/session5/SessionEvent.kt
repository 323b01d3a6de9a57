package app.session5

/**
 * An event sent to the session lifecycle (for example StopSessionEvent).
 */
abstract class SessionEvent
