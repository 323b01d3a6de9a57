package app.session5

internal object NProvider : () -> Any {

    /**
     * Each call builds a new AppKeyHasher with its own HttpUploader.
     */
    override operator fun invoke(): Any = AppKeyHasher(HttpUploader())
}
