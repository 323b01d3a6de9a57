/*
 * Uploads one session file to storage after choosing, from the network type and the mobile-data
 * settings, whether it may go now. startUpload tracks the file, finds its session folder under the
 * root path and drops it if that session is cancelled or being verified; otherwise uploadFile
 * checks config and readability, sends auxiliary types to AuxiliaryFileUploader, handles cancel
 * markers and sessions already in the key-value cache, then calls performUpload. performUpload
 * either hands the file to a registered specialized uploader or posts a multipart form built from
 * the per-type presigned fields. Responses end in handleSuccess, which compares the ETag with the
 * file MD5 before deleting anything, or in reportFailure and handleUploadFailure, each of which
 * fires and removes the pending callback for the file path. An instance keeps mutable per-file
 * state, and uploadDirectoryContents makes a fresh instance for each child instead of reusing this
 * one.
 */
package app.session5

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import decision.UploadDecisionHelper
import app.session5.PipelineLogMessage
import util.FileUtils
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import util.FileUtils as Closer

/**
 * Orchestrates multipart file upload to S3.
 *
 * Auxiliary file types are routed to [AuxiliaryFileUploader]; files with a specialized
 * uploader in [UploaderRegistry] are handed to it; everything else is posted as a
 * multipart form to the presigned S3 URL.
 */
class ModularFileUploader(
    @JvmField val httpClientFactory: SessionHelper,
    @JvmField val fileUtils: SessionHelper,
    @JvmField val networkUtils: SessionHelper,
    @JvmField val directoryUtils: SessionHelper,
    decisionMakerOrNull: UploadDecisionHelper?,
    @JvmField val uploadStore: FilePathTracker,
    s3ConfigOrNull: SessionConfigHolder?
) {
    /**
     * Set by uploadFile and startUpload; later steps read it with !!, so they must run after one
     * of those.
     */
    @JvmField var context: Context? = null
    /**
     * The file being uploaded; cancelSessionIfPresent and uploadDirectoryContents read its
     * children, which only exist when it is a directory.
     */
    @JvmField var file: File? = null

    /**
     * Hex MD5 set at the start of performUpload; handleSuccess looks for it inside the returned
     * ETag.
     */
    @JvmField var md5: String? = null
    /**
     * Written by preparePayload, then read by buildMultipartRequest and by handleResponse for the
     * expected status code.
     */
    @JvmField var payload: FileUploadPayload? = null
    // Auxiliary file upload infrastructure (lazily initialized)
    @JvmField var uploader: UploaderRegistry? = null
    /**
     * Built lazily with a default OkHttpClient and shared by UploaderRegistry and
     * AuxiliaryFileUploader; both the auxiliary path and performUpload create it on first need.
     */
    @JvmField var httpUploader: HttpUploader? = null

    // Pending callbacks keyed by file path
    @JvmField val pendingCallbacks = ConcurrentHashMap<String, ResultCallback2>()

    /**
     * When null or empty, session keys are derived from the directory via FileUtils.sessionIdOf
     * instead.
     */
    @JvmField var backendSessionId: String? = null
    /**
     * Its config may still be null; callers then fall back to the static uploadConfig payload.
     */
    @JvmField val s3Config: SessionConfigHolder = s3ConfigOrNull ?: SessionConfigHolder()
    /**
     * Only its secondary helper is used here, to ask whether the mobile-data limit still allows
     * this file.
     */
    @JvmField val decisionMaker: UploadDecisionHelper = decisionMakerOrNull
        ?: UploadDecisionHelper(httpClientFactory, networkUtils)

    /**
     * Requires a readable regular file. Failures inside the decision and upload steps untrack the
     * file and are rethrown, wrapped unless they are MobileDataRestrictedException.
     */
    fun uploadFile(context: Context, file: File) {
        this.context = context
        this.file = file

        // Verify S3 config is available before proceeding (check both field and static instance)
        val configJson = s3Config.config ?: ServiceContainer.instanceHolder.getAppComponents().uploadConfig.payload
        // With no config the file is untracked and left on disk, with nothing logged.
        if (configJson == null) {
            uploadStore.untrack(file)
            return
        }

        // Validate file exists and is readable before checking decision
        if (!file.exists() || !file.isFile || !file.canRead()) {
            RecordingUtils.logInfo("[#status#] #method#"
                .replace("#method#", "file doesn't exist")
                .replace("#status#", "START"), hashMapOf<String, String?>(
                    "site_of_error" to "ModularFileUploader::upload()",
                    "file_path" to file.absolutePath
                ))
            return
        }

        // Auxiliary file types are routed directly to AuxiliaryFileUploader.
        val isAuxiliaryFile = try {
            // FileType.lookup can throw for unknown names; such files are treated as not
            // auxiliary.
            UploadTypeSets.uploadTypes.contains(FileType.lookup(file.name))
        } catch (_: Exception) { false }

        if (isAuxiliaryFile) {
            val auxPayload = s3Config.config ?: ServiceContainer.instanceHolder.getAppComponents().uploadConfig.payload
            // The lookup repeats the earlier check, so a missing payload here is logged and the
            // file untracked.
            if (auxPayload == null) {
                RecordingUtils.logError("[#status#] #method#"
                    .replace("#method#", "Auxiliary File Upload: missing S3 payload")
                    .replace("#status#", "FAIL"), hashMapOf<String, String?>("file_name" to file.absolutePath))
                uploadStore.untrack(file)
                return
            }
            val registry = httpClientFactory
            val config = s3Config
            // The registry and HTTP uploader created here are kept in fields and reused by
            // performUpload.
            if (uploader == null) {
                if (httpUploader == null) {
                    val clientBuilder = OkHttpClient.Builder()
                    httpUploader = HttpUploader(clientBuilder.build())
                }
                uploader = UploaderRegistry(httpUploader!!)
            }
            // verify is false, so a success skips the MD5 check and file deletion and only
            // forwards the event to the pending callback.
            AuxiliaryFileUploader(httpUploader!!, config, uploader!!).upload(file, auxPayload, uploadCallback(false))
            return
        }

        // Other files go through the network-based upload decision
        val decision: UploadDecision = run {
            // UploadDecision takes reason, shouldUpload and textFilesOnly, as the log below reads
            // them. WiFi always uploads everything; no network never uploads.
            when (SessionHelper.getNetworkType(context)) {
                NetworkType.WIFI -> UploadDecision("WiFi connection available", true, false)
                NetworkType.MOBILE -> {
                    val prefs = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                    // The session id is the parent folder name, so a file in folder "abc" reads
                    // the key "override_mobile_data_data_only_setting_abc"; with no parent the key
                    // ends in "_".
                    val sessionId = file.parentFile?.name ?: ""
                    val overrideKey = "override_mobile_data_data_only_setting_$sessionId"
                    val isOverridden = prefs?.getBoolean(overrideKey, false) ?: false
                    if (isOverridden) {
                        UploadDecision("Mobile data override enabled for session", true, false)
                    } else {
                        val cfg = ServiceContainer.instanceHolder.getAppComponents().uploadConfig
                        when {
                            // The text-only setting wins over any limit check below.
                            cfg.textFilesOnly -> UploadDecision("Mobile data restricted to text files only", true, true)
                            // With the limit enabled and a positive priority, the file is still
                            // uploaded, but only text files once the limit is passed.
                            cfg.limitEnabled && cfg.priority > 0 -> {
                                val allowed = decisionMaker.secondary.isUploadAllowed(context, file)
                                UploadDecision(
                                    if (allowed) "Below mobile data limit"
                                    else "Above mobile data limit, text only",
                                    true, !allowed
                                )
                            }
                            // Without that, exceeding the limit stops the upload altogether
                            // instead of narrowing it to text files.
                            decisionMaker.secondary.isUploadAllowed(context, file) ->
                                UploadDecision("Mobile data usage within limits", true, false)
                            else ->
                                UploadDecision("Mobile data usage exceeds limits", false, false)
                        }
                    }
                }
                // A refusal is passed to handleUploadFailure as a retryable client failure, which
                // logs it and untracks the file.
                NetworkType.NONE -> UploadDecision("No network connection available", false, false)
            }
        }

        // Log the decision for debugging
        RecordingUtils.logInfo("[#status#] #method#"
            .replace("#method#", "Upload decision made")
            .replace("#status#", "START"), hashMapOf<String, String?>(
                "site_of_error" to "ModularFileUploader::upload()",
                "decision" to decision.shouldUpload.toString(),
                "text_only" to decision.textFilesOnly.toString(),
                "reason" to decision.reason
            ))

        // Order matters: a cancel marker ends the run first, then directory children are expanded,
        // then the text-only filter, then the already-uploaded check, and pending sessions are
        // resumed before this file is sent.
        try {
            if (decision.shouldUpload) {
                val isTextFilesOnly = decision.textFilesOnly
                val keyValueCache = KeyValueCache(this.context)
                if (!cancelSessionIfPresent(keyValueCache)) {
                    if (uploadDirectoryContents()) return
                    // In text-only mode only names starting with "data" pass; anything else is
                    // untracked and refused.
                    if (isTextFilesOnly && !file.name.startsWith("data")) {
                        uploadStore.untrack(file)
                        throw MobileDataRestrictedException()
                    }
                    if (!isSessionAlreadyUploaded(keyValueCache)) {
                        resumeSessions(keyValueCache)
                        performUpload()
                    }
                }
            } else handleUploadFailure(this, UploadFailure(null, decision.reason, ErrorCategory.CLIENT, true))
        } catch (e: Exception) {
            // Any failure in the steps above untracks the file before the error propagates; a
            // text-only refusal reaches the caller as itself (SessionUploader2 reports its reason).
            uploadStore.untrack(file)
            // The refusal keeps its own type so the caller can tell it apart; every other error is
            // wrapped.
            if (e is MobileDataRestrictedException) throw e
            throw RuntimeException("Upload process failed", e)
        }
    }

    /**
     * Any cache entry for the key counts as handled, whatever its state value; the file is then
     * untracked and deleted and true is returned.
     */
    fun isSessionAlreadyUploaded(keyValueCache: KeyValueCache): Boolean {
        val sessionMap = keyValueCache.sessionMap()
        // Fall back to the directory-derived session ID when no backend session ID is set.
        val dirBasedId by lazy { file?.let { FileUtils.sessionIdOf(it) } }
        // The lazy delegate means sessionIdOf runs only when no non-empty backend id is set.
        val key = backendSessionId?.takeIf { it.isNotEmpty() } ?: dirBasedId
        if (!key.isNullOrEmpty() && sessionMap.containsKey(key)) {
            val sessionState = sessionMap[key]
            Verbose.i({ "Session $key already has upload state $sessionState, skipping" }, Verbose.LogTag.SESSION_UPLOAD)
            uploadStore.untrack(file!!)
            SessionHelper.clearDirectory(file!!)
            return true
        }
        return false
    }

    fun cancelSessionIfPresent(cache: KeyValueCache): Boolean {
        // Only the first child starting with "cancel_session" is used; listFiles gives null for a
        // plain file, which returns false.
        val cancelSessionFile = file!!.listFiles()?.firstOrNull {
            it.name.startsWith("cancel_session")
        } ?: return false
        // The session number is taken from after the first "-". For example, "cancel_session-3"
        // gives 3. A name without "-" or with a non-numeric part throws, and uploadFile wraps the
        // error as a RuntimeException.
        // As in isSessionAlreadyUploaded, the directory names the session when no backend id is set.
        val sessionKey = backendSessionId?.takeIf { it.isNotEmpty() } ?: FileUtils.sessionIdOf(file!!)
        cancelSessionFile.name.split("-")[1].toInt().let { parsedId ->
            cache.setState(sessionKey, parsedId)
            SessionHelper.clearDirectory(file!!)
            startSessionUpload(sessionKey, cache, parsedId)
        }
        return true
    }

    /**
     * Entries are copied into a LinkedHashMap first because startSessionUpload changes the cache
     * (setState, removeSession) during the loop.
     */
    fun resumeSessions(cache: KeyValueCache) {
        val map = LinkedHashMap<String, Int>()
        cache.sessionMap().forEach { (id, state) ->
            if (id.isNotEmpty() && state != -2) {
                map[id] = state
            }
        }

        map.forEach { (id, state) ->
            try {
                // An error for one session is swallowed so the others are still attempted.
                startSessionUpload(id, cache, state)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Returns true whenever the directory has any children, even if every one is a .usid file,
     * which still stops the caller from uploading the directory itself.
     */
    fun uploadDirectoryContents(): Boolean {
        val contents = file!!.listFiles() ?: return false
        if (contents.isEmpty()) return false

        for (requestItem in contents) {
            // Skip .usid files
            if (requestItem.name.endsWith(".usid")) continue
            // Each child gets its own instance because the file, md5 and payload fields hold
            // per-file state.
            val uploader = ModularFileUploader(
                httpClientFactory,
                fileUtils, networkUtils, directoryUtils, decisionMaker,
                uploadStore, s3Config
            )
            // Children go through uploadFile, not startUpload, so they are not tracked here; a
            // child's exception stops the loop and reaches this caller.
            uploader.uploadFile(context!!, requestItem)
        }
        return true
    }

    fun performUpload() {
        try {
            // Computed before any upload so handleSuccess can compare it with the ETag.
            md5 = RecordingUtils.md5Hex(file!!)

            // Check if file should be delegated to a specialized uploader
            val configJson = s3Config.config ?: ServiceContainer.instanceHolder.getAppComponents().uploadConfig.payload
            if (configJson != null) {
                if (uploader == null) {
                    if (httpUploader == null) {
                        val clientBuilder = OkHttpClient.Builder()
                        httpUploader = HttpUploader(clientBuilder.build())
                    }
                    uploader = UploaderRegistry(httpUploader!!)
                }
                // A null result means no specialized uploader applies, so the file falls through
                // to the multipart post.
                val specializedUploader = uploader!!.findUploader(file!!)
                if (specializedUploader != null) {
                    // verify is true, so a delegated success still goes through the MD5 check and
                    // cleanup in handleSuccess.
                    specializedUploader.upload(file!!, configJson, uploadCallback(true))
                    return
                }
            }

            // S3 multipart upload
            if (!preparePayload(configJson!!)) return
            logUploadStart()
            execute(buildMultipartRequest(payload!!))
        } catch (e: Exception) {
            // Covers errors from execute, handleResponse and handleSuccess alike; the file is
            // untracked and the error wrapped.
            uploadStore.untrack(file!!)
            throw RuntimeException("Upload failed", e)
        }
    }

    /** Hears a delegated upload: a verified success goes through handleSuccess, a failure through handleUploadFailure. */
    private fun uploadCallback(verify: Boolean) = object : ResultCallback2 {
        override fun onSessionStarted(event: SessionStartEvent) {
            if (verify) handleSuccess(event) else file?.let { pendingCallbacks.remove(it.absolutePath) }?.onSessionStarted(event)
        }

        override fun onSessionStopped(failure: UploadFailure) = handleUploadFailure(this@ModularFileUploader, failure)
    }

    /**
     * file_size reads 0 when the file is already gone.
     */
    fun logUploadStart() {
        val fields = hashMapOf<String, String?>(
            "file_name" to file!!.absolutePath,
            "file_size" to (if (file!!.exists()) file!!.length() else 0L).toString(),
            "is_offline_session" to "false",
            "md5" to md5
        )
        RecordingUtils.logInfo("[#status#] #method#".replace("#method#", "File Upload: start upload")
            .replace("#status#", "START"), fields)
    }

    /**
     * Builds the form POST: every params field first, then the file part named "file". S3 POST
     * forms ignore fields that come after the file, so the order matters.
     */
    fun buildMultipartRequest(uploadPayload: FileUploadPayload): Request {
        val boundary = UUID.randomUUID().toString()
        val builder = MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
        val params: JSONObject = uploadPayload.params
        for (key in params.keys()) {
            try {
                // getString also returns non-string JSON values as text; a key that fails is
                // printed and skipped.
                val value = params.getString(key)
                builder.addFormDataPart(key, value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val file = file!!
        // A content type that cannot be parsed gives a null media type, so the file part is sent
        // without a Content-Type.
        val mediaType = try {
            uploadPayload.contentType.toMediaType()
        } catch (e: IllegalArgumentException) {
            null
        }
        val fileBody = file.asRequestBody(mediaType)
        builder.addFormDataPart("file", "X", fileBody)
        val body = builder.build()

        return Request.Builder()
            .url(uploadPayload.url)
            .method("POST", body)
            .build()
    }

    /**
     * Maps the file type to its key in the config JSON and a content type; for example a VIDEO
     * file "x.zip" reads the "video" entry with application/zip, while "x.mp4" uses video/mp4.
     */
    fun preparePayload(obj: JSONObject): Boolean {
        val requestItem = file!!
        val type = FileType.lookup(requestItem.name)
        val extension = requestItem.extension
        val uploadInfo = when (type) {
            FileType.VIDEO -> {
                val ct = if (extension.equals("zip", ignoreCase = true)) "application/zip" else "video/mp4"
                UXCamFileUploadInfo(extension, "video", ct)
            }
            FileType.DATA -> {
                val ct = if (extension.equals("zip", ignoreCase = true)) "application/zip" else "text/plain"
                UXCamFileUploadInfo(extension, "data", ct)
            }
            FileType.ICON -> UXCamFileUploadInfo(extension, "icon", "image/png")
            FileType.BUNDLE -> UXCamFileUploadInfo(extension, "bundle", "application/zip")
            FileType.DEBUG_LOG -> UXCamFileUploadInfo(extension, "sdklogs", "text/plain")
        }

        // A missing entry gives an empty object, so url, body and status all fall back to empty
        // values.
        val typeConfig = obj.optJSONObject(uploadInfo.responseJsonKey) ?: JSONObject()
        val url = typeConfig.optString("url")
        val body = typeConfig.optJSONObject("body") ?: JSONObject()
        val successStatus = body.optString("success_action_status")
        // Any "file" field is removed because buildMultipartRequest adds the real file part
        // itself.
        body.remove("file")
        val objectKey = body.optString("key")
        // A key without a dot gets the file's extension: key "sessions/abc" with "data.txt"
        // becomes "sessions/abc.txt", while "abc.json" stays as it is.
        body.put("key", if (objectKey.contains(".")) objectKey else "$objectKey.${uploadInfo.extension}")
        this.payload = FileUploadPayload(uploadInfo.contentType, body, url, successStatus)

        // An icon with no upload URL is deleted and skipped rather than posted.
        if (type == FileType.ICON && url.isEmpty()) {
            try {
                if (requestItem.exists()) requestItem.delete()
            } catch (_: Exception) { }
            return false
        }
        return true
    }

    /**
     * A new client is built per call; use closes the response after handleResponse runs.
     */
    fun execute(request: Request) {
        val clientBuilder = OkHttpClient.Builder()
        val client = clientBuilder.build()
        try {
            val call = client.newCall(request)
            call.execute().use { response -> handleResponse(response) }
        } catch (e: IOException) {
            RecordingUtils.logError("[#status#] #method#"
                .replace("#method#", "File Upload: failure")
                .replace("#status#", "FAIL"), hashMapOf<String, String?>("error" to e.message))
            throw e
        }
    }

    /**
     * With success_action_status "201", only 201 counts as success and a 200 fails; an empty or
     * non-numeric value accepts any 2xx code.
     */
    fun handleResponse(response: Response) {
        val successStatus = payload?.successActionStatus
        val expectedCode = if (!successStatus.isNullOrEmpty()) {
            try { successStatus.toInt() } catch (ignored: NumberFormatException) { null }
        } else null

        val responseCode = response.code
        val isSuccess = if (expectedCode != null) responseCode == expectedCode
        else response.isSuccessful

        val headers = response.headers
        if (isSuccess) {
            val etag = response.header("ETag")
            val headerMap = HashMap<String, String?>()
            for (name in headers.names()) headerMap[name] = headers[name]
            handleSuccess(SessionStartEvent(responseCode, headerMap, etag))
            return
        }

        val url = response.request.url.toString()
        val body = try {
            response.body?.string() ?: ""
        } catch (e: Exception) {
            ""
        }
        val message = response.message
        val errorMsg = if (message.isNullOrEmpty()) "HTTP $responseCode" else message
        // Codes of 500 and above are server errors; 500+ and 429 are marked retryable, everything
        // else is a non-retryable client error.
        val kind = if (responseCode >= 500) ErrorCategory.SERVER else ErrorCategory.CLIENT
        val isRetryable = responseCode >= 500 || responseCode == 429
        val headerMap = HashMap<String, String?>()
        for (name in headers.names()) headerMap[name] = headers[name]
        // The failure is reported to logs and the pending callback before the exception is thrown
        // to performUpload.
        reportFailure(UploadFailure(responseCode, errorMsg, kind, isRetryable, null, body, headerMap, url))
        throw if (expectedCode != null && responseCode != expectedCode)
            IOException(String.format("Upload response code mismatch: expected %d but got %d", expectedCode, responseCode))
        else
            IOException("Upload failed with response code: $responseCode")
    }

    /**
     * Deletion needs a confirmed MD5: if the ETag or md5 is null, or the ETag lacks the hash, an
     * IOException is thrown and the file stays.
     */
    fun handleSuccess(event: SessionStartEvent) {
        val length = file?.length() ?: 0L

        // --- MD5 integrity check against S3 ETag ---
        val s3Etag = event.etag
        var md5Validated = false
        if (s3Etag != null && md5 != null) {
            // S3 ETags usually wrap the hex digest in quotes, so a substring match is used rather
            // than equality.
            if (s3Etag.contains(md5!!)) {
                md5Validated = true
            } else {
                RecordingUtils.logError("[#status#] #method#"
                    .replace("#method#", "File Upload: MD5 validation failed")
                    .replace("#status#", "FAIL"), hashMapOf<String, String?>(
                        "file_name" to (file?.absolutePath ?: "unknown"),
                        "expected_md5" to md5,
                        "s3_etag" to s3Etag
                    ))
                throw IOException("Upload integrity check failed: ETag does not match MD5")
            }
        }

        // On mobile data the byte count is added even when the MD5 check then refuses deletion;
        // for example, 1000 stored plus a 500-byte file gives 1500.
        if (SessionHelper.getNetworkType(context!!) === NetworkType.MOBILE) {
            val appContext = context!!
            if (SessionHelper.getNetworkType(appContext) === NetworkType.MOBILE) {
                val prefs = appContext.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                val prev = prefs?.getLong("mobile_data_used_size", 0L) ?: 0L
                val total = prev + length
                prefs?.edit()?.putLong("mobile_data_used_size", total)?.apply()
            }
        }

        // Only delete if upload was verified
        if (!md5Validated) {
            throw IOException("Refusing to delete file - upload integrity not confirmed")
        }

        // The uploaded file is removed before its siblings are listed, so it never counts as
        // remaining.
        SessionHelper.clearDirectory(file!!)

        // Clean up the parent session folder once no uploadable files remain in it
        file!!.parentFile?.let { parent ->
            val remaining = parent.listFiles()
            val hasDataOrVideo = remaining?.any { f ->
                if ("upload_manifest.json" == f.name) return@any false
                if (f.name.endsWith(".usid")) return@any false
                f.name.startsWith("data") || Closer.isVideoFile(f.name) || f.name.startsWith("icon") ||
                        "bundle.zip" == f.name ||
                        "UXCamDebugLog.log" == f.name
            } == true
            // If only non-uploadable files are left, the session's preference flags are removed
            // and every child and then the folder are cleared; an empty or unlistable folder is
            // cleared directly.
            if (!hasDataOrVideo && !remaining.isNullOrEmpty()) {
                // Clean up per-session flags from SharedPreferences before wiping the folder
                val sessionId = FileUtils.sessionIdOf(parent)
                if (sessionId.isNotEmpty()) {
                    val cleanPrefs = context?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                    cleanPrefs?.edit()?.remove(sessionId)?.apply()
                    cleanPrefs?.edit()?.remove("override_mobile_data_data_only_setting_${parent.name}")?.apply()
                }
                for (child in remaining) {
                    SessionHelper.clearDirectory(child)
                }
                SessionHelper.clearDirectory(parent)
            } else if (remaining.isNullOrEmpty()) {
                SessionHelper.clearDirectory(parent)
            }
        }
        val logEvent = LogEvent(1)
        logEvent.message = "[#status#] #method#"
            .replace("#method#", "File Upload: success")
            .replace("#status#", "SUCCESS")
        logEvent.put("file_name", file?.absolutePath ?: "unknown")
        logEvent.put("file_size", length.toString())
        logEvent.put("is_offline", false.toString())
        logEvent.put("response_code", event.responseCode.toString())
        logEvent.put("md5_validated", md5Validated.toString())
        logEvent.put("s3_etag", s3Etag)
        logEvent.log(1)
        try {
            // Errors while stopping the service are ignored so the success callback below still
            // fires.
            UploadDecisionHelper.stopUploadServiceIfIdle()
        } catch (e: Exception) {
            // ignore
        }

        // Notify callback
        val callback: ResultCallback2? = file?.let { pendingCallbacks.remove(it.absolutePath) }
        // The callback is removed from the map before it is called, so it fires at most once per
        // path.
        callback?.onSessionStarted(event)
    }

    /**
     * Logs the failure and notifies the pending callback; it does not untrack the file, so
     * handleUploadFailure does that afterwards.
     */
    fun reportFailure(failure: UploadFailure) {
        // A "$" in the file name is shown as "/" in the log; a missing response code is logged as
        // -1.
        val fileName = file?.name?.replace("$", "/") ?: "unknown"
        val logEvent = LogEvent(1)
        logEvent.message = "[#status#] #method#"
            .replace("#method#", "File Upload: failed")
            .replace("#status#", "FAIL")
        logEvent.put("response_code", failure.responseCode?.toString() ?: "-1")
        logEvent.put("http_response", failure.errorMessage)
        logEvent.put("file_name", fileName)
        logEvent.put("is_offline", false.toString())
        logEvent.put("url", failure.requestUrl ?: "")
        logEvent.put("response_body", failure.responseBody ?: "")
        logEvent.log(2)

        // Notify callback
        val callback: ResultCallback2? = file?.let { pendingCallbacks.remove(it.absolutePath) }
        callback?.onSessionStopped(failure)
    }

    /**
     * Reports the stored state of a backend session, marking it as in flight first.
     */
    fun startSessionUpload(backendSessionId: String, cache: KeyValueCache, sessionId: Int) {
        try {
            // Setting -2 first makes resumeSessions skip this session while its report is in
            // flight.
            cache.setState(backendSessionId, -2)
            val appContext = context!!
            // Only what is the reported session's is cleared (the uploader may hold another session's file): the file
            // held for it once the report went through, else the folder that its own entry (its local id) names, which
            // goes with the entry whether or not the report went through, as the session's files are never sent.
            val sessionFile = file?.takeIf { (this.backendSessionId?.takeIf { id -> id.isNotEmpty() } ?: FileUtils.sessionIdOf(it)) == backendSessionId }
            // Only an existing directory under the root path named after the session id is used.
            val sessionFolder = FileUtils.rootPath(true)?.let { File(it, backendSessionId) }?.takeIf { it.isDirectory }
            SessionStateReporter.report(
                appContext,
                sessionId,
                backendSessionId,
                { cleanupSession(backendSessionId, cache, sessionFile ?: sessionFolder) },
                { sessionFolder?.let { SessionHelper.clearDirectory(it) }; cache.removeSession(backendSessionId) }
            )
        } catch (e: Exception) {
            // If anything here throws, the cache entry is dropped, so the session is not retried.
            cache.removeSession(backendSessionId)
        }
    }

    /**
     * Deletes and untracks the given file, then removes the session from both the cache map and
     * the preferences under the same id.
     */
    fun cleanupSession(backendSessionId: String, cache: KeyValueCache, sessionFile: File?) {
        sessionFile?.let {
            SessionHelper.clearDirectory(it)
            uploadStore.untrack(it)
        }
        cache.removeSession(backendSessionId)
        cache.prefs?.edit()?.remove(backendSessionId)?.apply()
        Verbose.i(PipelineLogMessage(0), Verbose.LogTag.SESSION_UPLOAD)
    }

    /**
     * Starts upload of a single file, dropping it when its session is already cancelled
     * or is the one currently being verified.
     */
    fun startUpload(context: Context, file: File) {
        // Tracked first so that every path below, including the stale one, can untrack it.
        uploadStore.track(file)
        this.context = context
        this.file = file

        // Find the session directory: the ancestor directly below the root directory
        val rootPath = Closer.rootPath(true)
        var sessionDirName: String? = null
        if (rootPath != null) {
            val root = File(rootPath)
            var current: File? = if (file.isDirectory) file else file.parentFile
            while (current != null) {
                val parent = current.parentFile
                if (parent != null) {
                    val isRoot = try {
                        // Canonical paths make relative or linked paths compare equal; if
                        // resolving fails, plain File equality is used.
                        parent.canonicalFile == root.canonicalFile
                    } catch (e: IOException) {
                        parent == root
                    }
                    if (isRoot) {
                        sessionDirName = current.name
                        break
                    }
                }
                current = parent
            }
        }

        var isStale = false
        if (sessionDirName != null && sessionDirName.isNotEmpty()) {
            // A session counts as cancelled when SessionHelper holds it with the cancelled flag;
            // any lookup error counts as not cancelled.
            val cacheExpired = try {
                ServiceContainer.getInstance().sessionHelper as SessionHelper
                val sessionInfo = SessionHelper.getSessionInfo(SessionHelper.toSessionKey(sessionDirName))
                sessionInfo != null && sessionInfo.cancelled
            } catch (_: Exception) { false }
            val lifecycleManager = SessionLifecycleManager.instance
            // A session that the lifecycle manager is verifying right now is also treated as
            // stale.
            val lifecycleExpired = if (lifecycleManager != null) {
                val verifyState = lifecycleManager.current()
                sessionDirName.isNotEmpty() &&
                        verifyState is VerifyingState &&
                        verifyState.localSessionId == sessionDirName
            } else false
            isStale = cacheExpired || lifecycleExpired
        }
        // A stale session resumes pending reports, untracks the file, deletes its folder and
        // answers the pending callback with a synthetic 204 success instead of uploading.
        if (isStale) {
            resumeSessions(KeyValueCache(context))
            uploadStore.untrack(file)
            SessionHelper.clearDirectory(if (file.isDirectory) file else file.parentFile!!)
            val event = SessionStartEvent(204, Collections.emptyMap<String, String?>(), null)
            val callback: ResultCallback2? = this.file?.let { pendingCallbacks.remove(it.absolutePath) }
            callback?.onSessionStarted(event)
            return
        }
        uploadFile(context, file)
    }

    companion object {
        @JvmStatic
        fun handleUploadFailure(uploader: ModularFileUploader, failure: UploadFailure) {
            val failureKind = failure.failureKind
            val store = uploader.uploadStore
            if (failureKind == ErrorCategory.CONFIG) {
                val fields = hashMapOf<String, String?>(
                    "file_name" to (uploader.file?.absolutePath ?: "unknown")
                )
                fields["error"] = failure.errorMessage
                RecordingUtils.logError("[#status#] #method#"
                    .replace("#method#", "File Upload: config failure")
                    .replace("#status#", "FAIL"), fields)

                // Icon files are deleted on config failure
                try {
                    val name = uploader.file!!.name
                    if (FileType.lookup(name) == FileType.ICON) {
                        val iconFile = uploader.file!!
                        if (iconFile.exists()) {
                            iconFile.delete()
                        }
                    }
                } catch (_: Exception) { }
                store.untrack(uploader.file!!)
                val callback: ResultCallback2? = uploader.file?.let { uploader.pendingCallbacks.remove(it.absolutePath) }
                callback?.onSessionStopped(failure)
                return
            }
            uploader.reportFailure(failure)
            store.untrack(uploader.file!!)
        }
    }
}
