package transition

import android.graphics.Rect

/** Screen regions to mask during a screen transition: [regions] and loose [rects]. */
class CaptureSettings(
    val regions: List<Region>,
    val rects: List<Rect>,
) {
    class Region(val rect: Rect)
}
