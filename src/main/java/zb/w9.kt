package zb

/** The encoding pipeline's target frame size: width [b], height [c]. */
class w9(@JvmField val b: Int, @JvmField val c: Int)
