/*
 * Carries a file upload's content type, JSON params, URL and success status.
 */
package app.session5

import org.json.JSONObject

data class FileUploadPayload(
    val contentType: String,
    val params: JSONObject,
    val url: String,
    val successActionStatus: String
)
