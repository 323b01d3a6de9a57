package app.session5

import okhttp3.OkHttpClient

/** The HTTP client the S3 uploaders share. */
class HttpUploader(val client: OkHttpClient)
