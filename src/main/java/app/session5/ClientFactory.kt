package app.session5

/**
 * Returns the holder's registry when it has one. Otherwise it builds a new one on every call,
 * because the result is never stored back on the holder.
 */
class ClientFactory(private val holder: AuxiliaryFileUploader) : () -> UploaderRegistry {
    override fun invoke(): UploaderRegistry {
        return holder.uploaderRegistry ?: run {
            // The builder calls run in the order a, c, b before the builder is handed to y_2.
            val clientBuilder = ee.x_2().apply {
                a()
                c()
                b()
            }
            val httpUploader = HttpUploader(ee.y_2(clientBuilder))
            UploaderRegistry(httpUploader)
        }
    }
}
