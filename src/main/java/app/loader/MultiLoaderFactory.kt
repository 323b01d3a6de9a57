package app.loader

/** Looks up the registered loader for a model and data class. */
interface MultiLoaderFactory {
    fun loaderFor(modelClass: Class<*>, dataClass: Class<*>): Any?
}
