/*
 * Exception holding a message and an optional cause, both passed to Exception's constructor.
 */
package app.session5

class UploadException(t: Throwable?, message: String) : Exception(message, t)
