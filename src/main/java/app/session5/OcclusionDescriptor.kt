/*
 * Holds one occlusion setting; blurRadius and color default to 0 when omitted.
 */
package app.session5

import com.uxcam.screenshot.occlusion.OcclusionType

data class OcclusionDescriptor(
    val type: OcclusionType,
    val blurRadius: Int = 0,
    val color: Int = 0,
    val withoutGesture: Boolean
)
