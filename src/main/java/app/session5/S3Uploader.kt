package app.session5

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

internal class S3Uploader(
    val descriptor: FileTypeDescriptor,
    private val configExtractorFactory: KeyedEntryFactory,
    private val httpUploader: HttpUploader
) {
    @JvmField val settings = UploaderSettings()

    /**
     * Holds the S3 upload URL, its form fields and the expected success status code
     */
    internal data class S3Config(
        val url: String, val fields: Map<String, String>, val expectedSuccessCode: Int?
    )

    /**
     * Extracts S3 configuration from the main JSON structure using the descriptor's JSON key
     */
    private fun extractS3Config(jsonObject: JSONObject): S3Config? {
        val jsonKey = descriptor.folder
        /**
         * The descriptor key is mapped through the factory first. A missing object means this file
         * type has no S3 settings, so null is returned.
         */
        val s3InfoObj =
            jsonObject.optJSONObject(configExtractorFactory(jsonKey).jsonKey) ?: return null

        /**
         * optString gives "" for an absent url, so a missing or blank url returns null, as does a
         * missing body.
         */
        val objectUrl = s3InfoObj.optString("url").takeIf { it.isNotBlank() } ?: return null
        val objectBody = s3InfoObj.optJSONObject("body") ?: return null

        // Convert the body JSONObject into a Map<String, String>
        val fields = mutableMapOf<String, String>()
        /**
         * Every body entry is copied, success_action_status included, and values are turned into
         * strings by optString.
         */
        objectBody.keys().asSequence().filterIsInstance<String>().forEach { key ->
            fields[key] = objectBody.optString(key)
        }
        /**
         * Null when absent or not numeric. For example "201" gives 201, but "" gives null.
         */
        val expectedSuccessCode =
            objectBody.optString("success_action_status").toIntOrNull() 

        return S3Config(objectUrl, fields, expectedSuccessCode)
    }

    /**
     * Prepares form fields for S3 upload
     */
    private fun prepareFormFields(formData: Map<String, String>, file: File): Map<String, String> {
        // Works on a copy so the descriptor's appender never changes the parsed config map.
        val fields = formData.toMutableMap()
        descriptor.formKeyAppender(fields, file)
        return fields
    }


    /**
     * Uploads a file to S3
     */
    fun upload(
        file: File,
        jsonObject: JSONObject,
        resultCallback: ResultCallback2
    ) {
        // Extract S3 configuration from the JSON object
        val s3Config = extractS3Config(jsonObject)

        // Reported through the callback rather than thrown, and no request is sent.
        if (s3Config == null) {
            resultCallback.onSessionStopped(
                UploadFailure(
                    null,
                    "Missing S3 config for ${descriptor.fileType}",
                    ErrorCategory.CONFIG,
                    false
                )
            )
            return
        }

        // Prepare form data
        val formData = prepareFormFields(s3Config.fields, file)

        // Determine content type of the file part
        val contentType = descriptor.mimeTypeResolver(file)
        
        val request = UploadRequest(
            url = s3Config.url, 
            file = file, 
            contentType = contentType, 
            formFields = LinkedHashMap(formData), 
            expectedSuccessCode = s3Config.expectedSuccessCode
        )

        // Multipart form: all form fields first, then the file part
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // S3 POST uploads ignore fields after the file, so every form field must come before the
        // file part.
        formData.forEach { (key, value) -> bodyBuilder.addFormDataPart(key, value) }
        bodyBuilder.addFormDataPart(
            "file",
            request.file.name,
            request.file.asRequestBody(request.contentType.toMediaTypeOrNull())
        )
        val body = bodyBuilder.build()

        val httpRequest = Request.Builder()
            .url(request.url)
            .post(body)
            .build()
        val url = httpRequest.url.toString()
        // Asynchronous. upload returns at once, and the outcome reaches resultCallback later.
        httpUploader.client.newCall(httpRequest)
            .enqueue(UploadResponseCallback(resultCallback, url, request, httpUploader))
    }

}

/** What happens to the local file after an upload; AuxUploadCallback deletes it for the last two. */
enum class CleanupMode { KEEP, KEEP_ON_FAILURE, DELETE_ON_SUCCESS, DELETE_ALWAYS }

class UploaderSettings(@JvmField val cleanupMode: CleanupMode = CleanupMode.DELETE_ON_SUCCESS)
