/*
 * Immutable holder of optional session and video filter rules plus a limit flag.
 */
package app.session5

import org.json.JSONArray

data class FilterConfig(
    val sessionFilterRules: JSONArray? = null,
    val videoFilterRules: JSONArray? = null,
    val sessionLimitReached: Boolean = false
)
