/*
 * An event that carries the raw and verified settings, stamped with its creation time unless
 * another time is given.
 */
package app.session5

import org.json.JSONObject

internal data class SettingsUpdateRequested(
    val rawSettings: JSONObject,
    val verifiedSettings: VerifiedSettings,
    val timestamp: Long = System.currentTimeMillis()
) : AppComponents()
