package app.session5

/**
 * Base of the cancel results (SkippedResult, AlreadyInProgress); its statics fold fields into a
 * data-class hash: (hash + field hash) * 31.
 */
abstract class AppComponents {
    companion object {
        @JvmStatic
        fun hashInt(value: Int, hash: Int): Int = (hash + Integer.hashCode(value)) * 31

        @JvmStatic
        fun hashBoolean(hash: Int, value: Boolean): Int = (hash + java.lang.Boolean.hashCode(value)) * 31

        @JvmStatic
        fun hashLong(hash: Int, value: Long): Int = (hash + java.lang.Long.hashCode(value)) * 31
    }
}
