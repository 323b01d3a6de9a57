package app.session5

import okhttp3.OkHttpClient

/**
 * Holds the HTTP client that the S3 uploads and backend calls go through.
 */
class HttpUploader(val client: OkHttpClient) {
    constructor() : this(OkHttpClient())
}
