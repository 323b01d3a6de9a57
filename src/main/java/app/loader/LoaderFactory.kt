package app.loader

/** Builds a model loader, possibly from other registered loaders. */
interface LoaderFactory {
    fun build(factory: MultiLoaderFactory): ModelLoader
}
