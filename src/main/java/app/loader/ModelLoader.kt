package app.loader

/** A model loader built by a LoaderFactory (image loader registry role). */
interface ModelLoader
