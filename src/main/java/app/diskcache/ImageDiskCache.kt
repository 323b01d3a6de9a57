package app.diskcache

/** A cache of decoded images on disk. */
interface ImageDiskCache
