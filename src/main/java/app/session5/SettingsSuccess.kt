/*
 * Holds the verified settings, optional upload tokens, metadata and optional raw JSON of a
 * successful settings result, with alias getters and a toString that uses the Success prefix.
 */
package app.session5

import org.json.JSONObject

internal data class SettingsSuccess(
    val verifiedSettings: VerifiedSettings,
    val uploadTokens: UploadTokens?,
    val metadata: OfflineSession,
    val rawResponse: JSONObject?,
) : RecorderBase() {
    // The names SessionManager3 reads the same four values by.
    val settings get() = verifiedSettings
    val sdkSettings get() = uploadTokens
    val verification get() = metadata
    val response get() = rawResponse

    override fun toString(): String =
        "Success(verifiedSettings=$verifiedSettings, uploadTokens=$uploadTokens, metadata=$metadata, rawResponse=$rawResponse)"
}
