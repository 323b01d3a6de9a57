package render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RecordingCanvas
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import androidx.annotation.RequiresApi

/** The API 29+ graphics calls of the RenderEffect blur, kept apart so older devices never load them. */
@RequiresApi(29)
object RenderEffectHelper {
    /** A single-image GPU-readable reader the renderer draws into. */
    fun newImageReader(width: Int, height: Int): ImageReader = ImageReader.newInstance(
        width, height, PixelFormat.RGBA_8888, 1,
        HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
    )

    fun prepareRenderNode() {}

    fun newRenderNode(): RenderNode = RenderNode("BlurEffect")

    fun setPosition(node: RenderNode, width: Int, height: Int) {
        node.setPosition(0, 0, width, height)
    }

    fun drawBitmap(canvas: RecordingCanvas, bitmap: Bitmap) {
        canvas.drawBitmap(bitmap, 0f, 0f, null)
    }

    fun prepareRenderer() {}

    fun newHardwareRenderer(): HardwareRenderer = HardwareRenderer()

    fun configureRequest(request: HardwareRenderer.FrameRenderRequest): HardwareRenderer.FrameRenderRequest =
        request.setWaitForPresent(true)

    fun syncAndDraw(request: HardwareRenderer.FrameRenderRequest) {
        request.syncAndDraw()
    }

    fun wrapHardwareBuffer(buffer: HardwareBuffer): Bitmap? =
        Bitmap.wrapHardwareBuffer(buffer, ColorSpace.get(ColorSpace.Named.SRGB))
}
