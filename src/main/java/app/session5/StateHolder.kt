package app.session5

/**
 * Starts a session for a start request and reports the outcome (a BaseRequest result).
 */
interface StateHolder {
    suspend fun startAndVerify(request: StartRequest): Any
}
