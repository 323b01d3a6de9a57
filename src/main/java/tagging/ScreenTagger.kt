package tagging

import androidx.appcompat.widget.r3_2
import app.support.SdkUtils
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import composeocclusion.Accumulator
import com.uxcam.screenshot.capture.OcclusionRulesRepository
import com.uxcam.screenshot.occlusion.OcclusionRegistry
import screenshotstate.MapStateHolder

/** The one process-wide holder of the masking state: marked views, rules and reported rects. */
class ScreenTagger {
    val tagMaps: r3_2 = r3_2()
    internal val registry: OcclusionRegistry = OcclusionRegistry()
    val mapState: MapStateHolder = MapStateHolder()
    internal val decisionAdapter: OcclusionRulesRepository = OcclusionRulesRepository(registry)
    val sdkUtils: SdkUtils = SdkUtils(0)
    private val occlusionSource: Accumulator = Accumulator()
    /** The host app's AI text engine; null until one is set. */
    var aiEngine: AITextOcclusionEngine? = null

    /** The AI text engine as the start configuration names it. */
    val textOcclusionEngine: AITextOcclusionEngine
        get() = aiEngine!!

    fun getOcclusionSource(): Accumulator = occlusionSource
    val resolver: ScreenResolver = ScreenResolver()
    /** Masks a tapped text field in the gesture records. */
    val textFieldOccluder: TextFieldOccluder = TextFieldOccluder()
    /** Cross-platform tap payloads (group, index) waiting for their gesture; created with the tagger at start. */
    val delegate: mapper.cache.CacheEntries = mapper.cache.CacheEntries()

    /** Settings the session lifecycle observer keeps up to date. */
    val settings = Settings()

    /** The capture settings the start configuration writes. */
    val captureSettings: Settings
        get() = settings

    class Settings {
        /** True while the app may stay in the background for a short break without a stop. */
        @Volatile
        var shortBreakAllowed = false

        /** Improved screen capture, from the start configuration. */
        @Volatile
        var improvedCapture = false

        /** Whether FLAG_SECURE windows are honoured, from the start configuration. */
        @Volatile
        var honorFlagSecure = false

        fun setEnabled(enabled: Boolean) {
            improvedCapture = enabled
        }

        fun setSecure(secure: Boolean) {
            honorFlagSecure = secure
        }
    }

    companion object {
        @JvmStatic
        var instance: ScreenTagger? = null

        @JvmStatic
        var sharedInstance: ScreenTagger?
            get() = instance
            set(value) {
                instance = value
            }
    }
}
