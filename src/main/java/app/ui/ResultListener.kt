package app.ui

import app.session5.ConfigHolder
import app.session5.EventDispatcher
import app.session5.RecordingUtils
import app.session5.ScreenshotHelper
import com.uxcam.datamodel.c_2
import events.EventProcessor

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
}
