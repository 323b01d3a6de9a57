package app.diskcache

import java.io.File

/** An image disk cache kept in directory. */
class DirectoryDiskCache(@JvmField val directory: File) : ImageDiskCache
