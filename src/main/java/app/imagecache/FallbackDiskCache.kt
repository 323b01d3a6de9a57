package app.imagecache

import app.diskcache.ImageDiskCache

/** The image disk cache used when no cache folder is available: it keeps nothing. */
class FallbackDiskCache(@JvmField val kind: Int) : ImageDiskCache
