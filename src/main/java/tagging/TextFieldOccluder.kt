package tagging

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.support.SdkUtils
import com.uxcam.screenaction.models.UXCamOccludeView
import java.lang.ref.WeakReference

/** Masks a tapped text field in the gesture it receives: a sensitive field, or any field on a masked screen. */
class TextFieldOccluder {
    class Result(val views: List<UXCamOccludeView>)

    /** The field as an automatic occlusion, unless [occluded] already holds it or it needs no masking. */
    fun occludeTextField(field: EditText, occluded: List<UXCamOccludeView>, occludeAll: Boolean): Result {
        if (occluded.any { it.view?.get() === field }) return Result(emptyList())
        // SdkUtils' walk picks the sensitive fields (password, card or one-time-code) among the field's siblings.
        val sensitive = occludeAll || LinkedHashSet<View?>().also { fields ->
            (field.parent as? ViewGroup)?.let { SdkUtils.collectEditableViews(it, false, fields) }
        }.contains(field)
        if (!sensitive) return Result(emptyList())
        val view = UXCamOccludeView(false)
        view.setView(WeakReference(field))
        return Result(listOf(view))
    }
}
