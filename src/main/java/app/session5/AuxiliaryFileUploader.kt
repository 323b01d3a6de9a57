package app.session5

import java.io.File
import org.json.JSONObject

/**
 * Auxiliary file uploader that routes files to the matching uploader from the registry.
 *
 * Error handling:
 * - Missing and empty files are rejected
 * - Files without a matching uploader are rejected
 * - Everything else is left to the chosen uploader's callback
 */
class AuxiliaryFileUploader(
    val networkManager: HttpUploader,
    s3PayloadProvider: SessionConfigHolder,
    val registry: UploaderRegistry?
) {
    /**
     * The injected registry is used when given; otherwise a default over networkManager is built
     * on first use.
     */
    private val uploaderRegistry: UploaderRegistry by lazy { registry ?: UploaderRegistry(networkManager) }

    fun upload(file: File, metadata: JSONObject, callback: ResultCallback2) {
        // Each rejection reports through the callback and returns before any uploader runs.
        if (!file.exists()) {
            val message = "File does not exist: " + file.absolutePath
            callback.onSessionStopped(UploadFailure(null, message, ErrorCategory.CONFIG, false))
            return
        }
        // File.length() also gives 0 for a missing file, so existence is checked first to keep the
        // messages distinct.
        if (file.length() == 0L) {
            val message = "File is empty: " + file.absolutePath
            callback.onSessionStopped(UploadFailure(null, message, ErrorCategory.CONFIG, false))
            return
        }
        val uploader = uploaderRegistry.findUploader(file)
        if (uploader == null) {
            val message = "No uploader found for file type: " + file.name
            callback.onSessionStopped(UploadFailure(null, message, ErrorCategory.CONFIG, false))
            return
        }
        val fileType = uploader.descriptor.fileType
        // Yields "[START] Auxiliary File Upload: start".
        val message = "[#status#] #method#"
            .replace("#method#", "Auxiliary File Upload: start")
            .replace("#status#", "START")
        val messageProps = hashMapOf("site_of_error" to "AuxiliaryFileUploader::upload()")
        messageProps["file_name"] = file.absolutePath
        messageProps["file_size"] = file.length().toString()
        messageProps["file_type"] = fileType.name
        RecordingUtils.logInfo(message, HashMap<String, Any>(messageProps))
        // The caller's callback is handed on inside AuxUploadCallback.
        uploader.upload(file, metadata, AuxUploadCallback(this, file, uploader, callback))
    }
}
