package app.session5

import android.graphics.Bitmap
import android.graphics.Color
import app.capture.BitmapFrameSource
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipFile

/**
 * The software (JCODEC) path as ScreenVideoController runs it: VideoEncoder with the controller's
 * listener, frames handed in as FrameFeeder does, then stopped. Robolectric's MediaMuxer writes the
 * samples it gets one after another (no MP4 boxes), so the file is read as the H.264 stream the
 * platform muxer would receive, and decoded.
 */
@RunWith(RobolectricTestRunner::class)
class VideoRecordingTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun flags() { FeatureFlags.cache.clear() }

    private val screen = ScreenContext(1, ScreenInfo("Main", 0, false, false, false, false, ScreenChangeSource.AUTO, 0, false), emptyList(), 0, 0, null, 0)

    private val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)

    private fun record(folder: File): VideoEncoder {
        val cfg = VideoConfig().apply { width = 40; height = 24; frameRate = 1; outputFile = File(folder, "video.mp4") }
        val controller = ScreenVideoController()
        controller.backend = VideoDecoderType.JCODEC
        val encoder = VideoEncoder(cfg, BitmapFrameSource(cfg.width, cfg.height), controller.telemetry)
        encoder.setListener(EncoderListenerImpl(controller))
        encoder.start()
        colours.forEachIndexed { i, c ->
            val bmp = Bitmap.createBitmap(cfg.width, cfg.height, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }
            encoder.encodeFrame2(FramePacket(i.toLong(), bmp, 0, 0, i * 1_000_000_000L, 0L, i * 1000L,
                screenContext = screen, state = CaptureState.CAPTURED, captureMethod = "Bitmap",
                captureDurationMs = 0L, returnToPool = null, capturedScreenName = ""))
        }
        encoder.stopEncoding()
        return encoder
    }

    /** Splits an Annex-B stream at its 4-byte start codes into access units, one per IDR slice. */
    private fun accessUnits(bytes: ByteArray): List<ByteArray> {
        val starts = (0 until bytes.size - 4).filter { bytes[it] == 0.toByte() && bytes[it + 1] == 0.toByte() &&
            bytes[it + 2] == 0.toByte() && bytes[it + 3] == 1.toByte() && (bytes[it + 4].toInt() and 0x1f) == 7 }
        return starts.mapIndexed { i, s -> bytes.copyOfRange(s, starts.getOrElse(i + 1) { bytes.size }) }
    }

    /** Each unit decodes (jcodec parses I_PCM but keeps no samples) and carries its colour's luma as PCM bytes. */
    private fun assertDecodesToColours(units: List<ByteArray>, expected: IntArray) {
        assertEquals(expected.size, units.size)
        units.forEachIndexed { i, unit ->
            val frame = H264Decoder().decodeFrame(ByteBuffer.wrap(unit), Picture.create(48, 32, ColorSpace.YUV420J).data)
            assertEquals(40, frame.croppedWidth)
            assertEquals(24, frame.croppedHeight)
            val y = ((77 * Color.red(expected[i]) + 150 * Color.green(expected[i]) + 29 * Color.blue(expected[i]) + 128) shr 8).toByte()
            assertTrue(String(unit, Charsets.ISO_8859_1).contains(String(ByteArray(256) { y }, Charsets.ISO_8859_1)))
        }
    }

    @Test
    fun softwarePathWritesOneDecodableKeyFramePerFrame() {
        val encoder = record(tmp.root)
        assertEquals(3, encoder.frameCount.get())
        // Stopped without a cut-off, the last frame is written once more, one frame interval on.
        assertDecodesToColours(accessUnits(File(tmp.root, "video.mp4").readBytes()), colours + Color.BLUE)
    }

    @Test
    fun crashSafeFileRemuxesToTheSamples() {
        FeatureFlags.cache["crash_safe_video"] = true
        record(tmp.root)
        val raw = File(tmp.root, "recording.h264")
        val header = H264Reader(raw).use { it.header }
        assertEquals(40, header.width)
        assertTrue((header.sps as ByteArray).isNotEmpty() && (header.pps as ByteArray).isNotEmpty())
        val mp4 = RecordingUtils.remuxToMp4(raw, File(tmp.root, "video.mp4"))!!
        // Each sample is one length-prefixed IDR slice; SPS and PPS went to the track format.
        val buf = ByteBuffer.wrap(mp4.readBytes())
        var samples = 0
        while (buf.hasRemaining()) {
            val len = buf.int
            assertEquals(5, buf.get(buf.position()).toInt() and 0x1f)
            buf.position(buf.position() + len)
            samples++
        }
        assertEquals(3, samples)
    }

    @Test
    fun encryptedVideoZipHoldsKeyAndCipherTextOnly() {
        val mp4 = File(tmp.root, "video.mp4").apply { writeBytes(ByteArray(4096) { (it % 251).toByte() }) }
        val plain = mp4.readBytes()
        val zip = app.util.MediaWrapper.encryptVideo(mp4)
        assertFalse(mp4.exists())
        ZipFile(zip).use { z ->
            assertEquals(listOf("key", "video.mp4.enc"), z.entries().toList().map { it.name })
            // The AES key and IV are sealed with the 1024-bit RSA public key.
            assertEquals(128, z.getInputStream(z.getEntry("key")).readBytes().size)
            val enc = z.getInputStream(z.getEntry("video.mp4.enc")).readBytes()
            assertEquals(plain.size + 16, enc.size)
            assertFalse(String(enc, Charsets.ISO_8859_1).contains(String(plain, 0, 64, Charsets.ISO_8859_1)))
        }
    }
}
