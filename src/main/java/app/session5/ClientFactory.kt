/*
 * Returns the holder's existing UploaderRegistry; when that is null, builds a new registry around
 * an HttpUploader with a default OkHttpClient.
 */
package app.session5

import okhttp3.OkHttpClient

class ClientFactory(private val holder: AuxiliaryFileUploader) : () -> UploaderRegistry {
    override fun invoke(): UploaderRegistry {
        return holder.registry ?: run {
            val clientBuilder = OkHttpClient.Builder()
            val httpUploader = HttpUploader(clientBuilder.build())
            UploaderRegistry(httpUploader)
        }
    }
}
