package segment

import app.wrapper.ChunkSource

/** Segment index of a media representation: chunk sources and the position arithmetic. */
interface ViewListener {
    fun getChunkSource(segment: Long): ChunkSource?
    fun getStartPositionUs(seekPositionUs: Long): Long
    fun getSeekPositionUs(positionUs: Long, seekUs: Long): Long
    fun clampPositionUs(positionUs: Long, limitUs: Long): Long
    fun getVersionStep(): Long
    fun getRatio(value: Long): Long
    fun getDelayUs(positionUs: Long, limitUs: Long): Long
    fun getTimeoutUs(positionUs: Long, limitUs: Long): Long
    fun getScale(positionUs: Long, limitUs: Long): Long
}
