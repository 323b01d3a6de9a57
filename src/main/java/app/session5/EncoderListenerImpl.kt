/*
 * Wraps one untyped target and reads it as a different type in each method, so each caller must
 * build it with the matching object: time() expects another EncoderListenerImpl around a
 * SessionFileManager, unhandledExceptionJson() a Throwable, and the two encoding callbacks a
 * ScreenVideoController. On successful encoding it reports telemetry, logs the event, saves
 * recovery state when it can, then submits a DeferredAction to the controller's executor. On
 * failure it clears the recovery prefs and either hands the error to the controller or marks the
 * session video invalid, logs it and releases the waiting EncodingWaiter.
 */
package app.session5

import callbacks.EncodingCompleteAction
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.viewocclusion.DeferredAction
import java.io.File
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import recording.EncodingWaiter
import util.FileUtils

internal class EncoderListenerImpl(val target: Any) : TimeSource {

        /**
         * Stores the throwable as target so unhandledExceptionJson can cast it back.
         */
        constructor(throwable: Throwable) : this(target = throwable)

        override fun time(): Long {

            // The target must be an EncoderListenerImpl whose own target is a SessionFileManager,
            // or the cast throws ClassCastException.
            val videoFile = ((target as EncoderListenerImpl).target as SessionFileManager).activeWriter?.file
            // Yields the active writer's file size in bytes, or 0 when there is no writer or no
            // file.
            return videoFile?.length() ?: 0L
        }

        /**
         * Builds the debug JSONObject for the wrapped unhandled exception.
         */
        fun unhandledExceptionJson(): JSONObject {
            val maxDebugLogs = 100
            val throwable = target as Throwable
            val exceptionName = throwable.javaClass.name
            // A throwable with no message is reported with an empty reason.
            val exceptionReason = throwable.message ?: ""
            val exceptionStackTrace = throwable.stackTrace.map { it.toString() }

            val json = JSONObject()
            json.put("UnhandledExceptionName", exceptionName)
            json.put("UnhandledExceptionReason", exceptionReason)

            val jsonArray = JSONArray()

            run loop@{
                exceptionStackTrace.forEachIndexed { index, s ->

                    jsonArray.put(s)

                    // With a cap of 100, index 99 is the hundredth frame; after it a marker entry
                    // is added and the labeled return leaves run, so a 150-frame trace gives 101
                    // array entries.
                    if (index >= maxDebugLogs - 1) {

                        jsonArray.put("---BACKTRACE STOPPED AT ${maxDebugLogs} ENTRIES---")
                        return@loop
                    }


                }
            }

            json.put("UnhandledExceptionCallStack", jsonArray)

            return json;
        }

        fun onEncodingComplete(videoFile: File) {
            // The target must be a ScreenVideoController here.
            val controller = target as ScreenVideoController
            // Telemetry gets the encoded file's size in bytes along with a true flag.
            controller.telemetry.recordSessionComplete(videoFile.length(), true)
            val extraJsonData = hashMapOf(
                "site_of_error" to "ScreenVideoController::EncoderListenerImpl::encodingComplete()",
                "backend" to controller.backend.name,
                "file_size" to videoFile.length().toString()
            )

            RecordingUtils.logInfo(
                "[ #event# ]".replace("#event#", "Video Encoding Complete"),
                extraJsonData
            )

            // Save recovery state for the encoded file
            val recoveryCtx = FileUtils.appContext()
            val sessionId = controller.sessionId
            // Recovery state is saved only when both an app context and a session id are present.
            if (recoveryCtx != null && sessionId != null) {
                // H.264 files are saved as recovery backend 1, any other file as 2.
                val recoveryBackend =
                    if (RecordingUtils.isH264File(videoFile)) 1 else 2
                RecordingUtils.saveRecoveryState(
                    recoveryCtx,
                    sessionId,
                    videoFile,
                    false,
                    recoveryBackend
                )
            }

            // Hand the encoded file over to the encoder's executor

            val runnableDeferredAction = DeferredAction(
                controller.wrapper,
                videoFile,
                controller.videoConfig,
                EncodingCompleteAction(this, videoFile),
                8
            )

            (controller.wrapper.target as ExecutorService).submit(runnableDeferredAction)


        }

        fun onEncodingFailed(error: Exception) {
            // Encoding is over, so the crash-recovery prefs are cleared
            FileUtils.appContext()?.let { ctx ->
                RecordingUtils.clearCrashRecoveryPrefs(ctx)
            }
            val controller = target as ScreenVideoController
            // When encoding is no longer in progress, the controller handles the error itself and
            // none of the steps below run.
            if (!controller.isEncoding) {
                controller.handleEncoderFailure(error)
                return
            }

            controller.telemetry.recordSessionComplete(0, false);

            // The current session's video keeps the error message and is marked invalid.
            ServiceContainer.instance.session().videoState.errorMessage = error.message
            ServiceContainer.instance.session().videoState.isValid = false

            val extraJsonData = hashMapOf(
                "site_of_error" to "ScreenVideoController::recordVideoEncodingFailure()",
                "backend" to (controller.backend?.name ?: "unknown"),
                "error" to error.message
            )

            RecordingUtils.logError(
                "[ #event# ]".replace("#event#", "Video Encoding Failed - No Fallback"),
                extraJsonData
            )

            // Terminate the encoding process - no fallback allowed
            Verbose.debugE(
                { "The encoding process has been terminated" },
                Verbose.LogTag.SCREEN_RECORDING
            )
            // Sets done, success and result before countDown, so a thread woken from the latch
            // sees a finished, failed, empty result.
            controller.listener?.let {
                val waiter = it.value as EncodingWaiter
                waiter.done = true
                waiter.success = false
                waiter.result = null
                waiter.latch?.countDown()
            }
        }

}
