package app.session5

internal object NProvider : () -> Any {

    /**
     * Each call builds a new AppKeyHasher with its own DigestProvider.
     */
    override operator fun invoke(): Any = AppKeyHasher(DigestProvider())
}
