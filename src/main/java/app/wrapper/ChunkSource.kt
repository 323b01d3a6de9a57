package app.wrapper

/** A source of media chunks for one segment. */
interface ChunkSource
