package gesture

import org.json.JSONObject

/** Properties reported for the view of a gesture ([group], [index]) before it was resolved. */
class PendingTap(@JvmField val group: Int, @JvmField val index: Int, @JvmField val payload: JSONObject)
