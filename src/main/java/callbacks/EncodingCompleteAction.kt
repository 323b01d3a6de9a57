package callbacks

import app.session5.EncoderListenerImpl
import app.session5.RecordingServiceHolder
import app.session5.ScreenVideoController
import app.session5.VideoData
import app.tasks.DispatchTask
import java.io.File
import recording.EncodingWaiter

/**
 * Hands a finished video ([primary], from [secondary]'s controller) to the session's upload record, unless the
 * session's settings disable upload.
 */
internal class EncodingCompleteAction(val secondary: EncoderListenerImpl, val primary: File) {

    fun notifyUploadOrchestrator2(file: File) {
        val controller = secondary.target as ScreenVideoController
        val holder = RecordingServiceHolder.getInstance()
        val data = VideoData(
            controller.sessionId ?: "", controller.sessionContext?.backendSessionId,
            file, file.length(), file.name.endsWith(".zip"), file.parentFile
        )
        if (controller.sessionContext?.persistForUpload != false) holder.executor.execute(DispatchTask(holder, 28, data))
        controller.listener?.let {
            val waiter = it.value as EncodingWaiter
            waiter.done = true
            waiter.success = true
            waiter.result = file
            waiter.latch?.countDown()
        }
    }
}
