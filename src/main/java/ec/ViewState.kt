package ec

import android.graphics.Rect
import com.uxcam.screenaction.models.UXCamView
import org.json.JSONArray
import org.json.JSONObject

/** The view a gesture landed on, as recorded with the gesture. */
class ViewState(
    @JvmField val id: Int,
    @JvmField var resName: String,
    @JvmField val rect: Rect?,
    @JvmField val position: Int,
    @JvmField var className: String,
    @JvmField val view: UXCamView?,
    @JvmField val attributes: JSONArray?,
) {
    @JvmField var actionName: String = resName
    @JvmField var viewName: String = ""
    @JvmField var label: String = ""
    @JvmField var value: String? = null
    @JvmField var eventType = 0
    @JvmField var elementType = 0
    @JvmField var source: String? = null
    @JvmField val properties = JSONObject()

    val bounds: Rect? get() = rect

    fun applyViewName(name: String) {
        viewName = name
    }

    fun setLabel(text: String) {
        label = text
    }

    fun putAttribute(attribute: Any?, key: String) {
        properties.put(key, attribute)
    }

    /** Adds the properties reported for this view before its gesture was resolved. */
    fun dispatch(payload: JSONObject) {
        for (key in payload.keys()) properties.put(key, payload.get(key))
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("name", resName)
        json.put("class", className)
        json.put("view_name", viewName)
        json.put("position", position)
        json.put("event_type", eventType)
        if (rect != null) json.put("rect", JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom))
        if (label.isNotEmpty()) json.put("label", label)
        if (value != null) json.put("value", value)
        if (source != null) json.put("source", source)
        if (attributes != null) json.put("hierarchy", attributes)
        if (properties.length() > 0) json.put("properties", properties)
        return json
    }
}
