/*
 * Blurs a bitmap in place with one of three strategies chosen by an integer mode: RenderScript's
 * intrinsic blur (mode 0), a hardware render pass built from a RenderNode and HardwareRenderer
 * (mode 1), or a two-pass integer stack blur on the CPU (any other mode). The companion holds one
 * shared instance per mode. isAvailable and getMaxRadius tell a caller which strategy suits the
 * running API level and how large a radius it takes, before blur is called. blur writes its result
 * back into the passed bitmap and reports success as a Boolean. The two accelerated paths turn an
 * Exception into false.
 */
package app.blur

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.media.ImageReader
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.baseflow.permissionhandler.b_2
import render.RenderEffectHelper
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * mode is matched against the companion instances' modes, so any value other than 0 or 1 behaves
 * as CPU in name, isAvailable, getMaxRadius and blur.
 */
class BlurStrategy(val mode: Int) : AutoStopRequest {
    override fun name(): String {
        return when (mode) {
            0 -> "GPU"
            1 -> "RenderEffect"
            else -> "CPU"
        }
    }

    companion object {
        val GPU: BlurStrategy = BlurStrategy(0)
        val RENDER_EFFECT: BlurStrategy = BlurStrategy(1)
        val CPU: BlurStrategy = BlurStrategy(2)

        @JvmStatic
        fun blurWithRenderScript(context: Context, bitmap: Bitmap, radius: Float) {

            // These are declared nullable outside the try so that finally releases only the
            // objects that exist when a failure happens.
            var inAllocation: Allocation? = null
            var outAllocation: Allocation? = null
            var blurScript: ScriptIntrinsicBlur? = null
            var rs: RenderScript? = null
            try {
                rs = RenderScript.create(context)
                inAllocation =
                    Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1)
                // The output allocation has the input's type, so copyTo can write straight back
                // into the source bitmap.
                outAllocation = Allocation.createTyped(rs, inAllocation.getType())
                blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

                // setRadius rejects values outside (0, 25], so the radius has to be clamped before
                // this call.
                blurScript.setRadius(radius)
                blurScript.setInput(inAllocation)
                blurScript.forEach(outAllocation)

                outAllocation.copyTo(bitmap)
            } finally {
                // The script and allocations belong to rs, so the context is destroyed last.
                if (blurScript != null) {
                    blurScript.destroy()
                }
                if (inAllocation != null) {
                    inAllocation.destroy()
                }
                if (outAllocation != null) {
                    outAllocation.destroy()
                }
                if (rs != null) {
                    rs.destroy()
                }
            }
        }
    }

    /**
     * The accelerated modes split at API 31 (VERSION_CODES.S), so on any device exactly one of
     * them is available. CPU mode is available everywhere.
     */
    override fun isAvailable(): Boolean {
        when (this.mode) {
            RENDER_EFFECT.mode -> return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S // API 31
            GPU.mode ->
                return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S
            else -> return true
        }
    }

    /**
     * RenderEffect reports no upper bound. Both the GPU and CPU modes report 25, though the CPU
     * branch itself does not clamp.
     */
    override fun getMaxRadius(): Float {
        when (mode) {
            RENDER_EFFECT.mode -> return Float.POSITIVE_INFINITY
            GPU.mode -> return 25f
            else -> return 25f
        }
    }

    override fun blur(context: Context, bitmap: Bitmap, radius: Float): Boolean {
        when (mode) {
            GPU.mode -> {
                // For example, 40 becomes 25 and -3 becomes 0. A radius of 0 is then rejected by
                // setRadius, caught below and reported as false.
                val clamped = radius.coerceIn(0f, 25f) // RenderScript maximum is 25
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                    try {
                        blurWithRenderScript(context, bitmap, clamped)
                        return true
                    } catch (_: Exception) {
                        return false
                    }
                }
                return false
            }

            RENDER_EFFECT.mode -> {
                // Each guard returns false before anything is allocated: API below 31, a
                // non-positive radius, or an empty bitmap.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return false
                if (radius <= 0f) return false
                val width = bitmap.getWidth()
                val height = bitmap.getHeight()
                if (width <= 0 || height <= 0) return false
                var imageReader: ImageReader? = null
                var renderer: HardwareRenderer? = null
                try {
                    // The reader gets the bitmap's width and height, and its surface becomes the
                    // renderer's target. The drawn frame is later copied back at 0,0.
                    imageReader = RenderEffectHelper.newImageReader(width, height)
                    RenderEffectHelper.prepareRenderNode()

                    val node = RenderEffectHelper.newRenderNode()
                    RenderEffectHelper.setPosition(node, width, height)

                    // The source bitmap is recorded into the node's display list. Recording must
                    // end before the node is handed on.
                    val recordingCanvas = node.beginRecording()
                    RenderEffectHelper.drawBitmap(recordingCanvas, bitmap)
                    node.endRecording()

                    b_2.p(node, b_2.d(radius, radius))

                    RenderEffectHelper.prepareRenderer()
                    renderer = RenderEffectHelper.newHardwareRenderer()
                    // With the node as content root and the reader's surface as target, the frame
                    // drawn by syncAndDraw goes into the ImageReader.
                    renderer.setContentRoot(node)
                    renderer.setSurface(imageReader.getSurface())

                    RenderEffectHelper.syncAndDraw(
                        RenderEffectHelper.configureRequest(renderer.createRenderRequest())
                    )

                    // acquireLatestImage returns null when no frame is available, and that case
                    // falls through to false.
                    val blurredImage = imageReader.acquireLatestImage()
                    if (blurredImage != null) {
                        val hardwareBuffer = blurredImage.getHardwareBuffer()
                        if (hardwareBuffer != null) {
                            val blurredHwBitmap = RenderEffectHelper.wrapHardwareBuffer(hardwareBuffer)
                            if (blurredHwBitmap != null) {
                                // Drawing through Canvas(bitmap) needs the caller's bitmap to be
                                // mutable. An immutable one throws inside the try, and the method
                                // returns false.
                                val argbBitmap =
                                    blurredHwBitmap.copy(Bitmap.Config.ARGB_8888, false)
                                Canvas(bitmap).drawBitmap(argbBitmap, 0f, 0f, null)
                                argbBitmap.recycle()
                                blurredHwBitmap.recycle()
                                hardwareBuffer.close()
                                blurredImage.close()
                                return true
                            } else {
                                // Each failure branch closes what it obtained. finally always
                                // destroys the renderer and closes the reader.
                                hardwareBuffer.close()
                                blurredImage.close()
                            }
                        } else {
                            blurredImage.close()
                        }
                    }
                    return false
                } catch (_: Exception) {
                    return false
                } finally {
                    renderer?.destroy()
                    imageReader?.close()
                }
            }

            else -> {
                // The radius is rounded to whole pixels and raised to at least 1, so 0, negative
                // values and values below 0.5 still blur with radius 1. For example, 2.4 gives 2
                // and 2.6 gives 3.
                val rounded = radius.roundToInt().coerceAtLeast(1)
                if (rounded >= 1) {
                    val width = bitmap.getWidth()
                    val height = bitmap.getHeight()
                    // pixels holds the ARGB source. r, g and b hold the row-blurred channels that
                    // the vertical pass reads.
                    val wh = width * height
                    val pixels = IntArray(wh)
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                    val maxX = width - 1
                    val maxY = height - 1
                    // div is the kernel width 2r+1 and the ring-buffer size. weightEnd serves only
                    // to derive mulTableLength.
                    val weightEnd = rounded + rounded + 2
                    val div = rounded + rounded + 1
                    val r = IntArray(wh)
                    val g = IntArray(wh)
                    val b = IntArray(wh)
                    val buffer = IntArray(maxOf(width, height))
                    // mulTableLength is (r+1)^2, the sum of the triangular weights. For r = 2 the
                    // weights 1,2,3,2,1 add to 9, so the table has 2304 entries, covers the
                    // largest sum 255*9 = 2295, and maps each s to s/9.
                    val mulTableLength = (weightEnd shr 1) * (weightEnd shr 1)
                    // Divides a weighted channel sum by the total kernel weight
                    val mulTable = IntArray(mulTableLength * 256) { it / mulTableLength }
                    // This ring buffer holds the r, g and b of the div samples under the kernel.
                    // stackPointer marks the centre entry.
                    val stack = Array(div) { IntArray(3) }
                    val weightStart = rounded + 1
                    // yi is the running output index into r, g and b. yw is the start of the
                    // current row in pixels.
                    var yi = 0
                    var yw = 0

                    // Horizontal pass: blur each row into r, g and b
                    for (y in 0 until height) {
                        var rsum = 0
                        var gsum = 0
                        var bsum = 0
                        var routsum = 0
                        var goutsum = 0
                        var boutsum = 0
                        var rinsum = 0
                        var ginsum = 0
                        var binsum = 0
                        // This seeds the window for x = 0. Negative offsets repeat the row's first
                        // pixel, and each sample is weighted r+1-|i|. The left half and the centre
                        // go to the out sums, the right half to the in sums.
                        for (i in -rounded..rounded) {
                            val p = pixels[minOf(maxX, maxOf(i, 0)) + yi]
                            val sir = stack[i + rounded]
                            sir[0] = (p and 0xff0000) shr 16
                            sir[1] = (p and 0xff00) shr 8
                            sir[2] = p and 0xff
                            val rbs = weightStart - abs(i)
                            rsum += sir[0] * rbs
                            gsum += sir[1] * rbs
                            bsum += sir[2] * rbs
                            if (i > 0) {
                                rinsum += sir[0]
                                ginsum += sir[1]
                                binsum += sir[2]
                            } else {
                                routsum += sir[0]
                                goutsum += sir[1]
                                boutsum += sir[2]
                            }
                        }
                        var stackPointer = rounded
                        for (x in 0 until width) {
                            // Each step emits the weighted sum and then slides the window.
                            // Subtracting outsum lowers every left weight by one. The oldest
                            // sample leaves outsum, and its slot takes the pixel at x+r+1, which
                            // enters insum. Adding insum raises the right weights by one, and the
                            // new centre moves from insum to outsum. Each output therefore costs
                            // the same work whatever the radius.
                            r[yi] = mulTable[rsum]
                            g[yi] = mulTable[gsum]
                            b[yi] = mulTable[bsum]
                            rsum -= routsum
                            gsum -= goutsum
                            bsum -= boutsum
                            var sir = stack[(stackPointer - rounded + div) % div]
                            routsum -= sir[0]
                            goutsum -= sir[1]
                            boutsum -= sir[2]
                            if (y == 0) {
                                // The incoming column index is the same for every row, so it is
                                // computed on row 0 and cached. For example, with width 10 and r =
                                // 2, x = 8 reads column 9, the last one.
                                buffer[x] = minOf(x + rounded + 1, maxX)
                            }
                            val p = pixels[yw + buffer[x]]
                            sir[0] = (p and 0xff0000) shr 16
                            sir[1] = (p and 0xff00) shr 8
                            sir[2] = p and 0xff
                            rinsum += sir[0]
                            ginsum += sir[1]
                            binsum += sir[2]
                            rsum += rinsum
                            gsum += ginsum
                            bsum += binsum
                            stackPointer = (stackPointer + 1) % div
                            sir = stack[stackPointer]
                            routsum += sir[0]
                            goutsum += sir[1]
                            boutsum += sir[2]
                            rinsum -= sir[0]
                            ginsum -= sir[1]
                            binsum -= sir[2]
                            yi++
                        }
                        yw += width
                    }

                    // Vertical pass: blur each column back into pixels, keeping alpha
                    for (x in 0 until width) {
                        var rsum = 0
                        var gsum = 0
                        var bsum = 0
                        var routsum = 0
                        var goutsum = 0
                        var boutsum = 0
                        var rinsum = 0
                        var ginsum = 0
                        var binsum = 0
                        // yp starts r rows above the top, and max(0, yp) repeats row 0 for those
                        // offsets.
                        var yp = -rounded * width
                        for (i in -rounded..rounded) {
                            val index = maxOf(0, yp) + x
                            val sir = stack[i + rounded]
                            sir[0] = r[index]
                            sir[1] = g[index]
                            sir[2] = b[index]
                            val rbs = weightStart - abs(i)
                            rsum += r[index] * rbs
                            gsum += g[index] * rbs
                            bsum += b[index] * rbs
                            if (i > 0) {
                                rinsum += sir[0]
                                ginsum += sir[1]
                                binsum += sir[2]
                            } else {
                                routsum += sir[0]
                                goutsum += sir[1]
                                boutsum += sir[2]
                            }
                            // yp stops at the last row, so columns shorter than the kernel repeat
                            // row maxY. For example, height 2 with r = 3 reads rows 0,0,0,0,1,1,1.
                            if (i < maxY) {
                                yp += width
                            }
                        }
                        var index = x
                        var stackPointer = rounded
                        for (y in 0 until height) {
                            // This keeps the source pixel's top byte (alpha). r, g and b never
                            // held alpha, so alpha is not blurred.
                            pixels[index] = (pixels[index] and 0xffffff.inv()) or
                                    (mulTable[rsum] shl 16) or (mulTable[gsum] shl 8) or mulTable[bsum]
                            rsum -= routsum
                            gsum -= goutsum
                            bsum -= boutsum
                            var sir = stack[(stackPointer - rounded + div) % div]
                            routsum -= sir[0]
                            goutsum -= sir[1]
                            boutsum -= sir[2]
                            if (x == 0) {
                                // The incoming row y+r+1 is clamped to the last row and stored as
                                // a row offset. It is computed on column 0 and reused for every
                                // other column.
                                buffer[y] = minOf(y + weightStart, maxY) * width
                            }
                            val p = buffer[y] + x
                            sir[0] = r[p]
                            sir[1] = g[p]
                            sir[2] = b[p]
                            rinsum += sir[0]
                            ginsum += sir[1]
                            binsum += sir[2]
                            rsum += rinsum
                            gsum += ginsum
                            bsum += binsum
                            stackPointer = (stackPointer + 1) % div
                            sir = stack[stackPointer]
                            routsum += sir[0]
                            goutsum += sir[1]
                            boutsum += sir[2]
                            rinsum -= sir[0]
                            ginsum -= sir[1]
                            binsum -= sir[2]
                            index += width
                        }
                    }
                    // setPixels needs a mutable bitmap and is not inside a try, so an immutable
                    // bitmap makes this branch throw instead of returning false.
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                }
                return true
            }
        }
    }
}
