package app.session5

import org.json.JSONObject

/**
 * What a verification result says about how it was obtained: when it was verified, the limits the
 * backend set, whether it is ephemeral (offline session or cache fallback) and, for results served
 * from the token cache, status code 0 and no response.
 */
internal data class OfflineSession(
    val verificationTimestamp: Long? = null,
    val verifyLimits: VerifyLimits = VerifyLimits(null),
    val isEphemeralVerification: Boolean = false,
    val statusCode: Int? = null,
    val response: JSONObject? = null,
) {
    // The names SessionManager3 reads: a cache fallback is ephemeral and was never verified now.
    val isOfflineSession: Boolean get() = isEphemeralVerification
    val cacheFallback: Boolean get() = isEphemeralVerification && verificationTimestamp == null
    val offlineLimits: VerifyLimits get() = verifyLimits
}
