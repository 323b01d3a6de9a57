/*
 * Runs one of several deferred jobs chosen by kind, unpacking its arguments from four untyped
 * slots. A slot that does not hold the type its kind expects fails with a ClassCastException.
 * Kinds 1 and 7 report an error to a result, and kind 0 computes a value for a thread that waits
 * on a latch. Kinds 2 to 5 pass a web view callback's arguments to a static method of
 * WebViewClientImpl. Kind 6 renders PDF pages to pixel buffers posted to the main thread, and
 * every other kind post-processes a recorded video file.
 */
package com.uxcam.screenshot.viewocclusion

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.appcompat.widget.r3_2
import com.uxcam.screenaction.log.Verbose
import uxcam.helper.UxcamHelper
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import app.ui.ResultListener
import app.util.MediaWrapper
import app.session5.EncoderListenerImpl
import app.session5.ErrorLogAction
import callbacks.EncodingCompleteAction
import app.session5.FeatureFlags
import app.session5.RecordingUtils
import app.session5.ScreenVideoController
import app.session5.VideoConfig
import results.ResultHolder
import util.FileUtils

/**
 * Runnable shared by several jobs. [kind] selects the job and the four slots
 * carry its arguments, cast back to their concrete types when it runs.
 */
internal class DeferredAction(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val quaternary: Any?,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {

            // The result is written into the shared ref before the countdown, so a thread blocked
            // on the latch reads element only after it has been set.
            0 -> {
                val result = primary as Ref.ObjectRef<Any?>
                val runner = secondary as r3_2
                val root = tertiary as ViewRoot
                val latch = quaternary as CountDownLatch
                result.element = runner.j(root)
                latch.countDown()
            }

            // Reports an error to a Flutter MethodChannel result; the details slot may hold any
            // value or null.
            1 -> {
                val result = primary as MethodChannel.Result
                val errorCode = secondary as String
                val errorMessage = tertiary as String?
                val errorDetails = quaternary
                result.error(errorCode, errorMessage, errorDetails)
            }

            2 -> {
                val client = primary as WebViewClientProxyApi.WebViewClientImpl
                val view = secondary as WebView?
                val firstMessage = tertiary as Message?
                val secondMessage = quaternary as Message?
                WebViewClientProxyApi.WebViewClientImpl.b(client, view, firstMessage, secondMessage)
            }

            3 -> {
                val client = primary as WebViewClientProxyApi.WebViewClientImpl
                val view = secondary as WebView?
                val handler = tertiary as SslErrorHandler?
                val error = quaternary as SslError?
                WebViewClientProxyApi.WebViewClientImpl.n(client, view, handler, error)
            }

            4 -> {
                val client = primary as WebViewClientProxyApi.WebViewClientImpl
                val view = secondary as WebView?
                val request = tertiary as WebResourceRequest?
                val error = quaternary as WebResourceError?
                WebViewClientProxyApi.WebViewClientImpl.i(client, view, request, error)
            }

            5 -> {
                val client = primary as WebViewClientProxyApi.WebViewClientImpl
                val view = secondary as WebView?
                val request = tertiary as WebResourceRequest?
                val response = quaternary as WebResourceResponse?
                WebViewClientProxyApi.WebViewClientImpl.k(client, view, request, response)
            }

            6 -> {
                // A null pages list renders every page in the document. Otherwise the list gives
                // page indexes, rendered in list order.
                val job = primary as net.nfet.flutter.printing.f_2
                val data = secondary as ByteArray
                val pages = tertiary as ArrayList<Int>?
                val scale = quaternary as Double
                var errormsg: String? = null
                try {
                    // PdfRenderer reads from a seekable file descriptor, so the bytes are first
                    // written to a temporary file in the cache directory.
                    val tempFile = File.createTempFile("printing", null, job.a.cacheDir)
                    val tempFileOutput = FileOutputStream(tempFile)

                    try {
                        tempFileOutput.write(data)
                    } catch (ex: IOException) {
                        // A failed write removes the partial file before the exception reaches the
                        // outer catch.
                        tempFile.delete()
                        throw ex
                    } finally {
                        tempFileOutput.close()
                    }

                    val fileInput = FileInputStream(tempFile)

                    val renderer = try {
                        // The renderer gets a duplicated descriptor of the open input stream.
                        PdfRenderer(ParcelFileDescriptor.dup(fileInput.fd))
                    } catch (ex: IOException) {
                        fileInput.close()
                        tempFile.delete()
                        throw ex
                    }
                    // The file is unlinked as soon as the renderer is open; the open descriptor
                    // still reads its contents, and no temporary file is left behind.
                    tempFile.delete()

                    try {
                        // Example: pages = [2, 0] renders two images, first page 2 and then page
                        // 0.
                        val pageCount = pages?.size ?: renderer.pageCount
                        for (i in 0 until pageCount) {
                            val page = renderer.openPage(if (pages == null) i else pages[i])

                            // Pixel size is the page size times scale, truncated: a 612 by 792
                            // page at scale 2.0 gives a 1224 by 1584 bitmap.
                            val width = (page.width * scale).toInt()
                            val height = (page.height * scale).toInt()

                            val transformMatrix = Matrix()
                            transformMatrix.setScale(scale.toFloat(), scale.toFloat())

                            val pageImage =
                                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                            page.render(
                                pageImage,
                                null,
                                transformMatrix,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                            )

                            page.close()

                            // ARGB_8888 uses 4 bytes per pixel, so the buffer is width times
                            // height times 4 bytes (7,755,264 for the example above). The bitmap
                            // is recycled once its pixels are copied.
                            val buf = ByteBuffer.allocate(width * height * 4)
                            pageImage.copyPixelsToBuffer(buf)
                            pageImage.recycle()
                            // Each page's buffer is posted to the main looper as soon as it is
                            // rendered, so pages arrive in render order ahead of the final
                            // message.
                            Handler(Looper.getMainLooper()).post(
                                net.nfet.flutter.printing.c_2(
                                    job,
                                    buf,
                                    width,
                                    height,
                                ),
                            )
                        }

                        renderer.close()
                        fileInput.close()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        errormsg = ex.message
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    errormsg = ex.message
                }

                // This final post runs on success and on failure. errormsg stays null when every
                // step succeeded and otherwise holds the caught exception's message.
                val mainErrorMsg = errormsg
                Handler(Looper.getMainLooper()).post(
                    net.nfet.flutter.printing.d_2(
                        job,
                        mainErrorMsg,
                        0,
                    ),
                )
            }

            // Reports an error through the result held by a ResultHolder.
            7 -> {
                val holder = primary as ResultHolder
                val code = secondary as String
                val error = tertiary as String?
                val data = quaternary
                holder.result.error(code, error, data)
            }

            else -> {
                val inputFile = secondary as File
                val helper = quaternary as EncodingCompleteAction
                val config = tertiary as VideoConfig?
                try {
                    var finalOutput: File = inputFile
                    // A raw H.264 file is remuxed into MP4 first. The target is config.outputFile,
                    // or "video.mp4" beside the input when there is no config.
                    val isH264 = RecordingUtils.isH264File(inputFile)
                    var mp4ToDelete: File? = null

                    if (isH264) {
                        val remuxTarget = if (config != null) {
                            config.outputFile
                        } else {
                            inputFile.parentFile?.let { File(it, "video.mp4") }
                        }
                        val muxed = RecordingUtils.remuxToMp4(inputFile, remuxTarget)
                        // A missing or null remux result becomes an IOException, so it takes the
                        // same failure path as any other exception below.
                        if (muxed == null || !muxed.exists()) {
                            throw IOException("Remux failed")
                        }
                        finalOutput = muxed
                        // The raw input is deleted only after the later steps succeed; any
                        // exception before that keeps it on disk.
                        mp4ToDelete = inputFile
                    }

                    // The file is encrypted only when config.hasAudio is true and the file exists,
                    // and the encrypted file becomes the final output.
                    if (config?.hasAudio == true && finalOutput.exists()) {
                        val encrypted = MediaWrapper.encryptVideo(finalOutput)
                        finalOutput = encrypted
                    }

                    if (mp4ToDelete != null && mp4ToDelete.exists()) {
                        mp4ToDelete.delete()
                    }

                    // The orchestrator receives the final file: the remuxed and possibly encrypted
                    // one, or the unchanged input. The log entry records whether encryption ran
                    // and the file's final size.
                    helper.notifyUploadOrchestrator2(finalOutput)
                    RecordingUtils.logInfo(
                        "[ #event# ]".replace("#event#", "Video Post-Processing Complete"),
                        HashMap<String, Any>().apply {
                            put("site_of_error", "VideoPostProcessor::process()")
                            put("encrypted", (config?.hasAudio == true).toString())
                            put("final_file_size", finalOutput.length().toString())
                        },
                    )
                } catch (ex: Exception) {
                    RecordingUtils.logError(
                        "[ #event# ]".replace("#event#", "EXCEPTION"),
                        HashMap<String, Any>().apply {
                            put("site_of_error", "VideoPostProcessor::process()")
                            put("reason", ex.message.toString())
                        },
                    )
                    Verbose.debugE(
                        ErrorLogAction(10, ex),
                        Verbose.LogTag.SCREEN_RECORDING,
                    )

                    // The failure path expects helper.secondary to be an EncoderListenerImpl whose
                    // target is a ScreenVideoController. It marks the session as not completed,
                    // using the length of the file in helper.primary.
                    val screenController =
                        (helper.secondary as EncoderListenerImpl).target as ScreenVideoController
                    screenController.telemetry.recordSessionComplete((helper.primary as File).length(), false)

                    // The recovery step is skipped when no current context is available.
                    FileUtils.currentContext()?.let { ctx ->
                        val outputFile = helper.primary as File
                        // Recovery state is saved only when the crash_safe_video flag is on and
                        // the output is still a raw H.264 file; otherwise the crash-recovery
                        // preferences are cleared.
                        if (FeatureFlags.isEnabled("crash_safe_video") && RecordingUtils.isH264File(outputFile)) {
                            RecordingUtils.saveRecoveryState(
                                ctx, screenController.sessionId, outputFile, false, 1,
                            )
                        } else {
                            RecordingUtils.clearCrashRecoveryPrefs(ctx)
                        }
                    }

                    // The listener's onError is called only when a callback is registered.
                    val callback = screenController.callback
                    if (callback != null) {
                        (callback.target as ResultListener).onError(ex)
                    }
                }
            }
        }
    }
}
