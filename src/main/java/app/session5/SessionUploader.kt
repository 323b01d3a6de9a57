/*
 * Uploads recording files through a single ModularFileUploader and bridges its callback into a
 * suspend function. When the upload config enables sdklogs, it also pushes session files through a
 * SessionFileProcessor shared via the container.
 */
package app.session5

import android.app.Application
import android.content.Context
import java.io.File
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import serialization.Serializer as LegacyUploadScheduler
import util.FileUtils as Closer

class SessionUploader {
    private val uploader = ModularFileUploader(
        SessionHelper(0),
        SessionHelper(0),
        SessionHelper(SessionHelper(0)),
        SessionHelper(0),
        null,
        RecordingPaths.getFileTracker(),
        SessionConfigHolder()
    )
    private val fileTracker = RecordingPaths.getFileTracker()

    /** The upload config of this uploader: its S3 tokens and the backend session id. */
    internal val config: ModularFileUploader
        get() = uploader

    suspend fun uploadFile(
        context: Context,
        file: File
    ): AbstractBoxContainer = suspendCancellableCoroutine { continuation ->
        val callback = CallbackAdapter(continuation, 2)
        try {
            fileTracker.track(file)

            // The callback is registered under the absolute path before startUpload, so it is
            // already in place when the upload reports back.
            uploader.pendingCallbacks[file.absolutePath] = callback
            uploader.startUpload(context, file)

        } catch (e: Throwable) {
            // This check avoids resuming a continuation that was already resumed or cancelled.
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        }
    }

    fun uploadSdkLogs(context: Application) {
        val instance = ServiceContainer.getInstance()
        val config = instance.uploadConfig.payload

        // With no payload or no sdklogs key, no file is processed.
        if (config != null && config.has("sdklogs")) {
            val dataDir = File(Closer.getRootUrl(true))
            val window = SessionLifecycleManager.instance

            val files = RecordingPaths.listSessionFiles(
                dataDir,
                window?.let { it.current().sessionId() }
            )
            for (f in files) {
                val ctx = ServiceContainer.getInstance()
                var processor = ctx.sessionFileProcessor
                // The processor is created once and stored on the container, so later files and
                // calls reuse it.
                if (processor == null) {
                    processor = SessionFileProcessor(ctx.sessionFileStore.value, LegacyUploadScheduler(23))
                    ctx.sessionFileProcessor = processor
                }
                processor.processFile(f)
            }
        }
    }
}
