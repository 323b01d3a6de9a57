/*
 * Dispatches a service Message by the command string in its arg_which_service extra. The stop
 * command launches a manual session stop on the helper's secondary scope, send_offline_data and
 * upload_batch queue a SessionTask on a holder's executor, session_upload launches a
 * SessionUploadCoroutine on the service's own scope, and screen_upload runs ScreenUploader inline.
 * A missing or unrecognised command matches no branch and does nothing. Only screen_upload does
 * its work inside run(); the other branches hand work off and return at once.
 */
package app.session5

import android.os.Message
import com.uxcam.screenaction.log.Verbose
import com.uxcam.service.UploadService
import kotlinx.coroutines.launch
import screens.ScreenUploader
import util.ContextProvider

/**
 * ServiceCommandCoroutine - Coroutine for handling service commands
 */
class ServiceCommandCoroutine(val service: UploadService, val message: Message) {

    /**
     * Runs the command named by the message's "arg_which_service" extra.
     */
    suspend fun run() {
        // getString returns null when the extra is absent; null matches no branch below, so such a
        // message is only logged.
        val serviceCommand: String? = message.data.getString("arg_which_service")
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.Companion.logInternal(
                    "service started msg : ${serviceCommand} start id : ${message.arg1}", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        when (serviceCommand) {
            "value_stop_uxcam" -> {
                // The application context is read before the command runs.
                ContextProvider.getCurrentApplicationContext()
                // The controller is fetched before launching; stopSession itself goes through
                // ServiceContainer's sessionStopper.
                val sessionController = ServiceContainer.instanceHolder.getInstance().sessionModule().sessionController()
                // The stop runs in a launched coroutine, so run() returns before stopSession
                // finishes and its Boolean result is discarded.
                service.helper.secondary.launch {
                    stopSession(sessionController)
                }
            }

            "send_offline_data" -> {
                // The application context is read before the command runs.
                ContextProvider.getCurrentApplicationContext()
                // send_offline_data and upload_batch queue the same SessionTask(holder, 0)
                // and differ only in where the holder comes from.
                val holder = service.helper.holderProvider()
                holder.executor.execute(
                    SessionTask(holder, 0)
                )

            }

            "upload_batch" -> {
                val holder = RecordingServiceHolder.getInstance()
                holder.executor.execute(
                    SessionTask(holder, 0)
                )
            }

            "session_upload" -> {
                val uploadSessionId = message.data.getString("session_id")
                // isNullOrBlank rejects both a missing and a whitespace-only id, so an id of " "
                // returns here without launching an upload.
                if (uploadSessionId.isNullOrBlank()) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.Companion.logInternal("[SERVICE] Session upload requested but no session ID provided", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return
                }

                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal("[SERVICE] Handling session upload for $uploadSessionId via SessionUploadExecutor", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Launched on the service's scope, so the upload outlives this call and its result
                // is handled inside SessionUploadCoroutine.
                service.launch {
                    SessionUploadCoroutine(service, uploadSessionId).run()
                }
            }
            "screen_upload" -> {
                val appContext = ContextProvider.getCurrentApplicationContext()
                try {
                    // Any Exception from the upload is caught and only logged; with logging off it
                    // is dropped without a trace.
                    ScreenUploader(appContext, 15, false).upload()
                } catch (exception: Exception) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.Companion.logInternal(exception.message ?: "Error", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stops the running session of the controller's lifecycle as a manual stop, through the session
 * stopper; returns whether the stop went through.
 */
private suspend fun stopSession(controller: SessionManager3): Boolean =
    RecordingUtils.executeWithDefaults(ServiceContainer.getInstance().sessionStopper.value, isManual = true)
