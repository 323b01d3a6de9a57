/*
 * Pairs a capture result with an optional occlusion snapshot.
 */
package com.uxcam.screenshot.capture.pipelines

import com.bumptech.glide.d_2
import com.uxcam.screenshot.capture.OcclusionSnapshot

data class PixelCopyCapturePayload(val result: d_2, val snapshot: OcclusionSnapshot?)
