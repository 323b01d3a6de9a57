package app.session5

internal object NullOnFailureProvider : () -> Any? {

    override operator fun invoke(): Any? {

        // Any Exception from loadValue becomes null, while an Error still propagates.
        return try {

            loadValue()
        } catch (e: Exception) {
            null
        }
    }
}
