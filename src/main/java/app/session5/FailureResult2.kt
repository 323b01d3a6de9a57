/*
 * A failed outcome with a reason, optional message and cause, retryable by default; toString
 * always shows retryAfterSeconds as null.
 */
package app.session5

data class FailureResult2(
    val reason: ErrorKind,
    val message: String?,
    val retryable: Boolean = true,
    val exception: Throwable? = null,
) : RecorderBase() {

    override fun toString() =
        "Failure(reason=$reason, message=$message, retryable=$retryable, retryAfterSeconds=null, exception=$exception)"
}
