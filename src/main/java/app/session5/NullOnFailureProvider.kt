package app.session5

internal object NullOnFailureProvider : () -> Any? {

    override operator fun invoke(): Any? {

        // Any Exception from the config lookup becomes null, while an Error still propagates.
        return try {

            ConfigSupplier()
        } catch (e: Exception) {
            null
        }
    }
}
