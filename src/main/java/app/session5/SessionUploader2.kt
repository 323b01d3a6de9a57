package app.session5

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.log.Verbose.LogLevel
import com.uxcam.screenaction.log.Verbose.LogTag
import ic.SessionFiles
import kotlinx.coroutines.Job
import org.json.JSONObject
import app.tasks.DispatchTask
import java.io.File
import util.FileUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Upload executor for a single session.
 *
 * This class performs the actual upload work:
 * 1. Obtains upload tokens from the backend
 * 2. Uploads session data file (if available)
 * 3. Uploads video file (encrypted or non-encrypted)
 * 4. Reports the outcome through the RecordingServiceHolder's executor
 */
class SessionUploader2(internal val context: Context) {

    private val sessionStore = SessionHelper(0)
    internal val appConfig by lazy { App.getInstance() }
    private val pendingUploads by lazy { ConcurrentHashMap<String, Job>() }
    // The uploader's own verification client, built as the session manager's is.
    private val backendClient by lazy {
        val config = appConfig.getConfigHolder()
        VerificationManager(context, config, sessionStore,
            contextBuilder = SessionInfoProvider(context, config, sessionStore, FileUtils.getRootUrl(true)!!))
    }

    /**
     * Uploads all files for a session.
     * This is the core upload logic.
     *
     * @return SessionStatus indicating success/failure and which files were uploaded
     */
    suspend fun uploadSession(sessionId: String): SessionStatus {
        // Blank IDs are rejected before any manifest or file access, and no report is sent for
        // them.
        if (sessionId.isBlank()) {
            logIfDebug(LogTag.DEFAULT, LogLevel.WARNING, "[EXECUTOR] Invalid session ID")
            return InvalidSessionId()
        }

        // Read manifest file
        val manifest = SessionHelper.readManifest(SessionHelper.getManifestFile(sessionId)) ?: run {
            // A missing manifest is treated as "not ready" rather than a failure, so nothing is
            // reported and no retry task is queued.
            logIfDebug(LogTag.DEFAULT,LogLevel.DEBUG, ", skipping upload")
            return NotReady("Manifest not found")
        }

        // Create SessionRecord
        val state = SessionRecord(
            System.currentTimeMillis(),
            sessionId
        ).apply {
            // Apply all fields from manifest
            manifest.applyTo(this)
        }

        // Validate session is ready
        if (!state.hasMetadata()) {
            // Sessions without metadata are left untouched; the upload status is only changed
            // after this check passes.
            logIfDebug(LogTag.DEFAULT,LogLevel.DEBUG, "[EXECUTOR] Session $sessionId not ready for upload (status=${state.state})")
            return NotReady("Session not ready for upload: ${state.state}")
        }

        // Mark as IN_PROGRESS (in the record too, which the manifest is written from)
        SessionHelper.setUploadStatus(sessionId, UploadStatus.IN_PROGRESS)
        state.state = UploadStatus.IN_PROGRESS
        // The IN_PROGRESS status and the upload manifest are persisted before any token fetch or
        // upload starts.
        SessionHelper.writeUploadManifest(state)

        // Create SessionUploader and upload files
        val sessionUploader = SessionUploader()
        val result = uploadSessionFiles(sessionUploader, state)

        // Map the upload result to a session status
        return when {
            result.success -> {
                UploadSuccess(
                    result.dataUploaded,
                    result.videoUploaded
                )
            }
            // Exact match on the sentinel string returned by fetchUploadTokens when the response
            // has no data.s3 object; the two literals must change together.
            result.errorMessage == "NO_S3_TOKENS" -> {
                logIfDebug(LogTag.DEFAULT,LogLevel.WARNING, "[EXECUTOR] No upload tokens available for session $sessionId - backend declined to provide credentials")
                NoTokensAvailable(sessionId)
            }
            else -> {
                UploadFailure2(
                    errorMessage = result.errorMessage ?: "Upload failed",
                    dataUploaded = result.dataUploaded,
                    videoUploaded = result.videoUploaded
                )
            }
        }
    }

    /**
     * Uploads the session data file and then the video file, if they are pending.
     * Stops at the first failed upload.
     */
    private suspend fun uploadSessionFiles(
        sessionUploader: SessionUploader,
        state: SessionRecord
    ): ArtifactUploadResult {
        // These flags report only what this run uploaded. A file already marked uploaded is
        // skipped and reported as false here.
        var dataUploaded = false

        // Try to upload session data file (if pending)
        val sessionDataFile = state.dataFile
        // A missing or zero-length data file is skipped, not failed, and the video step still
        // runs.
        if (state.complete && !state.locked && sessionDataFile != null && sessionDataFile.exists() && sessionDataFile.length() > 0) {
            val dataResult = uploadFile(sessionUploader, state, sessionDataFile, FileType.DATA)
            if (dataResult.success) {
                dataUploaded = true
            } else {
                return ArtifactUploadResult(
                    success = false,
                    errorMessage = dataResult.errorMessage,
                    dataUploaded = dataUploaded,
                    videoUploaded = false
                )
            }
        }

        // Check if there's a video to upload
        if (!state.retryable || !state.failed || state.finalized) {
            // No video to upload or already uploaded - done!
            return ArtifactUploadResult(
                success = true,
                errorMessage = null,
                dataUploaded = dataUploaded,
                videoUploaded = false
            )
        }

        // Get video file
        val videoFile = state.videoFile
        // A missing or empty video counts as success with videoUploaded=false, so the session is
        // not retried for it.
        if (videoFile == null || !videoFile.exists() || videoFile.length() <= 0L) {
            // Video file doesn't exist or is empty - treat as success
            return ArtifactUploadResult(
                success = true,
                errorMessage = null,
                dataUploaded = dataUploaded,
                videoUploaded = false
            )
        }

        // Check video encryption state
        val videoFileName = videoFile.name
        // The ".zip" extension is read as the encrypted form. A mismatch with the flag is only
        // logged, and the file on disk is uploaded as it is.
        val isZipFile = videoFileName.endsWith(".zip")
        val shouldBeEncrypted = state.paused

        // Check for encryption state mismatch
        if (shouldBeEncrypted && !isZipFile) {
            logIfDebug(LogTag.SESSION_UPLOAD,LogLevel.WARNING,
                "[EXECUTOR] Video encryption flag mismatch for session ${state.sessionId}: " +
                "state.isVideoEncrypted=true but file=${videoFile.name}. " +
                "Uploading actual file."
            )
        } else if (!shouldBeEncrypted && isZipFile) {
            logIfDebug(LogTag.SESSION_UPLOAD,LogLevel.WARNING,
                "[EXECUTOR] Video encryption flag mismatch for session ${state.sessionId}: " +
                "state.isVideoEncrypted=false but file=${videoFile.name}. " +
                "Uploading actual file."
            )
        }

        // Always upload the actual file that exists on disk
        val fileToUpload = videoFile

        // Upload video file
        val videoResult = uploadFile(sessionUploader, state, fileToUpload, FileType.VIDEO)
        if (!videoResult.success) {
            return ArtifactUploadResult(
                success = false,
                errorMessage = videoResult.errorMessage,
                dataUploaded = dataUploaded,
                videoUploaded = false
            )
        }

        return ArtifactUploadResult(
            success = true,
            errorMessage = null,
            dataUploaded = dataUploaded,
            videoUploaded = true
        )
    }

    /**
     * Fetches upload tokens from the backend and stores them in the uploader's config.
     *
     * @return null if tokens are ready, error message otherwise
     */
    suspend fun fetchUploadTokens(
        sessionUploader: SessionUploader,
        state: SessionRecord,
        file: File
    ): String? {
        // Tokens are fetched once per file, so a session with data and video makes two token
        // requests.
        val baseFolder = file.parentFile ?: return "Missing session folder"
        // Use backendSessionId from state if available, otherwise read it for the session folder
        val backendSessionId = state.metadata
            ?: SessionFiles.getBuildType(baseFolder)
            ?: ""

        // backendSessionId must not be empty - this should never happen for valid sessions
        if (backendSessionId.isEmpty()) {
            logIfDebug(LogTag.SESSION_UPLOAD,LogLevel.ERROR,
                "[EXECUTOR] Backend session ID missing for session ${state.sessionId}. This indicates a bug - upload should not be scheduled without backend ID."
            )
            return "Backend session ID unavailable - session should not have been scheduled for upload"
        }

        // The session name ends with the hash code of the app key it was recorded with
        val appKey = state.sessionId ?: file.parentFile?.name ?: return "App key unavailable"
        val defaultAppKey = appConfig.getConfigHolder().getConfig().getAppKey()
        val actualAppKey = AppComponents.storedAppKeys()
            .firstOrNull { appKey.endsWith(it.hashCode().toString()) }
            ?: defaultAppKey
        if (actualAppKey == null) return "App key unavailable"

        // Fetch tokens using backendClient
        val tokenResult = backendClient.ensureTokens(
            sessionId = backendSessionId,
            appKey = actualAppKey
        )

        return when (tokenResult) {
            is SettingsSuccess -> {
                // Success - tokens available
                val verification: SettingsSuccess? = tokenResult
                if (verification == null) return "No cached verification available"

                // Extract tokens from response
                val s3Obj = verification.rawResponse?.optJSONObject("data")?.optJSONObject("s3")
                    ?: return "NO_S3_TOKENS"

                // Re-parsing the text gives the uploader its own JSONObject, independent of the
                // response object.
                val s3Data = JSONObject(s3Obj.toString())
                // This overwrites credentials and sessionId on the shared uploader, so each file
                // uses the tokens from its own fetch.
                sessionUploader.config.apply {
                    s3Config.config = s3Data
                    this.backendSessionId = backendSessionId
                }

                null // Success
            }
            is FailureResult2 -> {
                // Failure - return error message, or the reason name if there is none
                tokenResult.message ?: tokenResult.reason.name
            }
            else -> "Token verification failed"
        }
    }

    /**
     * Uploads a single file (data or video).
     * Fetches upload tokens, uploads the file and marks it as uploaded on success.
     *
     * @param sessionUploader The uploader instance with tokens/config
     * @param state The session record
     * @param file The file to upload
     * @param fileType Whether this is a data file or video file
     * @return FileUploadResult with the success flag and an error message on failure
     */
    private suspend fun uploadFile(
        sessionUploader: SessionUploader,
        state: SessionRecord,
        file: File?,
        fileType: FileType
    ): FileUploadResult {
        // Validate file
        if (file == null || !file.exists()) {
            return FileUploadResult(errorMessage = "File missing for ${fileType.name.lowercase()}", success = false)
        }
        if (file.length() <= 0L) {
            return FileUploadResult(errorMessage = "File is empty for ${fileType.name.lowercase()}", success = false)
        }

        // Fetch upload tokens
        val tokenError = fetchUploadTokens(sessionUploader, state, file)
        if (tokenError != null) {
            return FileUploadResult(errorMessage = tokenError, success = false)
        }

        // Upload file
        val uploadResult = try {
            sessionUploader.uploadFile(context, file)
        } catch (e: MobileDataRestrictedException) {
            logIfDebug(LogTag.DEFAULT,LogLevel.DEBUG, "[EXECUTOR] File skipped for ${fileType.name.lowercase()}: ${e.reason}")
            return FileUploadResult(
                errorMessage = e.reason,
                success = false
            )
        } catch (e: Throwable) {
            return FileUploadResult(
                errorMessage = e.message ?: "Upload failed",
                success = false
            )
        }

        return when (uploadResult) {
            is SessionStartEvent -> {
                // Success - mark as uploaded
                if (fileType == FileType.DATA) {
                    // The flag and manifest are written right after each file succeeds, so a
                    // finished data upload stays recorded even if the video upload then fails.
                    state.locked = true
                } else if (fileType == FileType.VIDEO) {
                    state.finalized = true
                }
                SessionHelper.writeUploadManifest(state)
                FileUploadResult(errorMessage = null, success = true)
            }
            is UploadFailure -> {
                FileUploadResult(
                    errorMessage = uploadResult.errorMessage.takeIf { it.isNotBlank() } ?: "Upload failed",
                    success = false
                )
            }
            else -> FileUploadResult(errorMessage = "Upload failed", success = false)
        }
    }

    /**
     * Uploads a session and reports the result.
     * This is the main entry point for the upload executor.
     *
     * 1. Call uploadSession to do the actual work
     * 2. Report the outcome through the RecordingServiceHolder's executor
     */
    suspend fun uploadSessionAsync(sessionId: String): SessionStatus {
        // Do the actual upload work
        val result = uploadSession(sessionId)

        // Report the result
        val uploadService = RecordingServiceHolder.getInstance()
        // Only success and failure are reported through SessionUploadTask. Missing tokens queue a
        // DispatchTask (kind 29) instead, and the other states are only logged.
        when (result) {
            is UploadSuccess -> {
                logIfDebug(LogTag.DEFAULT,LogLevel.DEBUG, "[EXECUTOR] Upload successful for session $sessionId (data=${result.dataUploaded}, video=${result.videoUploaded})")
                uploadService.executor.execute(
                    SessionUploadTask(
                        uploadService,
                        success = true,
                        sessionId = sessionId,
                        dataUploaded = result.dataUploaded,
                        videoUploaded = result.videoUploaded,
                        errorMessage = null
                    )
                )
            }
            is UploadFailure2 -> {
                logIfDebug(LogTag.DEFAULT,LogLevel.WARNING, "[EXECUTOR] Upload failed for session $sessionId: ${result.errorMessage}")
                uploadService.executor.execute(
                    SessionUploadTask(
                        uploadService,
                        success = false,
                        sessionId = sessionId,
                        dataUploaded = result.dataUploaded,
                        videoUploaded = result.videoUploaded,
                        errorMessage = result.errorMessage
                    )
                )
            }
            is NoTokensAvailable -> {
                // Terminal failure: backend verification succeeded but did not provide upload tokens
                logIfDebug(LogTag.DEFAULT,LogLevel.WARNING, "[EXECUTOR] No tokens available for session $sessionId - terminal failure: Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)")
                uploadService.executor.execute(DispatchTask(uploadService, 29, sessionId))
            }
            is NotReady -> {
                logIfDebug(LogTag.DEFAULT,LogLevel.DEBUG, "[EXECUTOR] Session $sessionId not ready: ${result.reason}")
            }
            is InvalidSessionId -> {
                logIfDebug(LogTag.DEFAULT,LogLevel.WARNING, "[EXECUTOR] Invalid input for session $sessionId: Session ID is blank")
            }
        }

        return result
    }

    /**
     * Logs the message only when verbose and debug logging are both enabled.
     */
    private fun logIfDebug(tag: LogTag, level: LogLevel, message: String) {
        // Both flags must be on. Errors thrown by logging are caught here, so logging can never
        // fail an upload.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(message, level, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
