package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A captured bitmap together with its timestamp, metadata and occlusion data.
 */
public data class CapturedFrame(
    /** The captured bitmap. */
    val bitmap: Bitmap,
    /** Timestamp of the capture. */
    val timestamp: Long,
    /** Frame metadata. */
    val metadata: FrameMetadata,
    /** Flat occlusion rects; empty unless supplied. */
    val crossPlatformOcclusionRects: List<RectF> = emptyList(),
    /** The occlusion snapshot for this frame, if any. */
    val occlusionSnapshot: OcclusionSnapshot? = null,
    /** Returns [bitmap] to its pool; null when the bitmap isn't pooled. */
    val returnToPool: ((Bitmap) -> Unit)? = null,
) {
    /** Constructor without occlusion rects or a pool callback. */
    public constructor(
        bitmap: Bitmap,
        timestamp: Long,
        metadata: FrameMetadata,
        occlusionSnapshot: OcclusionSnapshot?,
    ) : this(bitmap, timestamp, metadata, emptyList(), occlusionSnapshot, null)
}
