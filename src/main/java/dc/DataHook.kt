package dc

import android.view.View
import app.registry.ViewRegistry
import com.uxcam.screenaction.models.UXCamOccludeView

/** Process-wide hooks: the occluded views of the last gesture and the scanned-view registry. */
class DataHook {
    private val occlusion = OcclusionHook()
    private val scanner = ViewRegistry()

    fun occlusionHook(): OcclusionHook? = occlusion

    fun screenScanner(): ViewRegistry = scanner

    class OcclusionHook {
        @Volatile
        var occludedViews: List<UXCamOccludeView> = emptyList()

        /** True when [view] is one of the occluded views. */
        fun isOccluded(view: View): Boolean = occludedViews.any { it.view?.get() === view }
    }

    companion object {
        @JvmField
        var instance: DataHook? = null
    }
}
