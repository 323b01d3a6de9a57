/*
 * Holds a cached verification JSON payload with its creation time.
 */
package app.session5

import org.json.JSONObject

internal data class CachedVerificationEntry(
    val payload: JSONObject,
    val createdAt: Long,
)
