/*
 * Stop plan for a session that describes itself by the session's backend id.
 */
package app.session5

internal data class StopService(
    val sessionContext: SessionContext,
    val isManual: Boolean,
    val crashLog: String?,
    val skipUpload: Boolean,
): Describable(){
    override fun describe(): String? {
        return sessionContext.backendSessionId
    }
}
