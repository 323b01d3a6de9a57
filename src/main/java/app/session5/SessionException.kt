/*
 * Exception subclass that carries only a message, with no cause.
 */
package app.session5

class SessionException(message: String) : Exception(message)
