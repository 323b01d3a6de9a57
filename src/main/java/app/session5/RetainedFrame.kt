/*
 * Pairs a frame packet with the optional callback that returns it to a pool.
 */
package app.session5

internal data class RetainedFrame(
    val packet: FramePacket,
    val originalReturnToPool: ((FramePacket) -> Unit)?
)
