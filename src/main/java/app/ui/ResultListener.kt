package app.ui

import android.content.Context
import app.session5.ConfigHolder
import app.session5.EventDispatcher
import app.session5.RecordingUtils
import app.session5.ScreenshotHelper
import com.uxcam.datamodel.c_2
import events.EventProcessor
import util.FileUtils

/** The container's result listener: screenshot helper, data model, config, event processor and dispatcher. */
class ResultListener(
    val helper: ScreenshotHelper,
    val dataModel: c_2,
    val config: ConfigHolder,
    val processor: EventProcessor,
    val dispatcher: EventDispatcher
) {
    /** Recording failures from ScreenVideoController and the video post-processor, logged as an exception event. */
    fun onError(error: Throwable) {
        RecordingUtils.logError(
            "[ #event# ]".replace("#event#", "Exception"),
            hashMapOf<String, Any>("reason" to error.message.toString())
        )
    }

    /** The app context. */
    val a: Context? get() = FileUtils.appContext()

    /** The session that holds the recording service ([ServiceOwner.a] null: none). */
    @Volatile
    var d: ServiceOwner? = null

    /** True from [l] until [j]: the service is being stopped. */
    @Volatile
    var stopping = false

    /** Drops this session's hold on the service; a newer owner keeps it. */
    fun c(sessionId: String) {
        if (d?.a == sessionId) d = null
    }

    /** Marks the service as stopping. */
    fun l() {
        stopping = true
    }

    /** Releases the service. */
    fun j() {
        d = null
        stopping = false
    }

    class ServiceOwner(@JvmField val a: String?)
}
