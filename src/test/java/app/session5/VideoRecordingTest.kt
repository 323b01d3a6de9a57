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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.app.Activity
import android.os.Looper
import android.widget.TextView
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import java.util.LinkedList
import java.util.zip.ZipFile

/**
 * The software (JCODEC) path as ScreenVideoController runs it: VideoEncoder with the controller's
 * listener, frames handed in as FrameFeeder does, then stopped. Robolectric's MediaMuxer writes the
 * samples it gets one after another (no MP4 boxes), so the file is read as the H.264 stream the
 * platform muxer would receive, and decoded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoRecordingTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun flags() { FeatureFlags.cache.clear() }

    private val screen = ScreenContext(1, ScreenInfo("Main", 0, false, false, false, false, ScreenChangeSource.AUTO, 0, false), emptyList(), 0, 0, null, 0)

    private val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)

    private fun record(folder: File, controller: ScreenVideoController = ScreenVideoController()): VideoEncoder {
        val cfg = VideoConfig().apply { width = 40; height = 24; frameRate = 1; outputFile = File(folder, "video.mp4") }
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

    /** The MP4's samples as Annex-B access units: the avcC's SPS and PPS, then the sample's NAL units. */
    private fun mp4AccessUnits(file: File): List<ByteArray> {
        val root = readBoxes(ByteBuffer.wrap(file.readBytes()), ContainerBox(mp4.BoxType("file")))
        val stbl = arrayOf("moov", "trak", "mdia", "minf", "stbl")
        val avcC = (find(root, *stbl, "stsd", "avc1", "avcC")[0] as ByteBufferAtom).buffer.duplicate()
        val header = java.io.ByteArrayOutputStream()
        avcC.position(5)
        repeat(2) {
            repeat(avcC.get().toInt() and 0x1f) {
                header.write(byteArrayOf(0, 0, 0, 1)); header.write(ByteArray(avcC.short.toInt()).also { avcC.get(it) })
            }
        }
        val sizes = (find(root, *stbl, "stsz")[0] as ByteBufferAtom).buffer
        val offsets = (find(root, *stbl, "co64")[0] as ByteBufferAtom).buffer
        val bytes = ByteBuffer.wrap(file.readBytes())
        return (0 until sizes.getInt(8)).map { i ->
            val sample = bytes.duplicate().position(offsets.getLong(8 + 8 * i).toInt()).slice().limit(sizes.getInt(12 + 4 * i)) as ByteBuffer
            val unit = java.io.ByteArrayOutputStream().apply { write(header.toByteArray()) }
            while (sample.hasRemaining()) {
                unit.write(byteArrayOf(0, 0, 0, 1)); unit.write(ByteArray(sample.int).also { sample.get(it) })
            }
            unit.toByteArray()
        }
    }

    @Test
    fun softwarePathWritesAnMp4WithOneDecodableKeyFramePerFrame() {
        val encoder = record(tmp.root)
        assertEquals(3, encoder.frameCount.get())
        val video = File(tmp.root, "video.mp4")
        val root = readBoxes(ByteBuffer.wrap(video.readBytes()), ContainerBox(mp4.BoxType("file")))
        assertEquals(listOf("ftyp", "mdat", "moov"), root.children.map { (it as Box).type.name })
        // Stopped without a cut-off, the last frame is held one frame interval: three 1 s samples.
        val stts = (find(root, "moov", "trak", "mdia", "minf", "stbl", "stts")[0] as ByteBufferAtom).buffer
        assertEquals(listOf(1, 3, 1000), listOf(stts.getInt(4), stts.getInt(8), stts.getInt(12)))
        assertDecodesToColours(mp4AccessUnits(video), colours)
    }

    @Test
    fun crashSafeFileRemuxesToTheSamples() {
        FeatureFlags.cache["crash_safe_video"] = true
        // the file is read as a crash leaves it: the finished recording's own post-processing waits
        val controller = ScreenVideoController()
        val gate = java.util.concurrent.CountDownLatch(1)
        (controller.wrapper.target as java.util.concurrent.ExecutorService).submit { gate.await() }
        record(tmp.root, controller)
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
        gate.countDown()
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

    /** Reads MP4 bytes into the code's own boxes (containers as ContainerBox, others as ByteBufferAtom). */
    private fun readBoxes(input: ByteBuffer, parent: ContainerBox): ContainerBox {
        while (input.remaining() >= 8) {
            val size = input.int
            val type = String(ByteArray(4).also { input.get(it) }, Charsets.ISO_8859_1)
            val body = input.slice().apply { limit(size - 8) }
            input.position(input.position() + size - 8)
            // stsd and avc1 hold their child boxes after 8 and 78 bytes of their own fields.
            val fields = mapOf("stsd" to 8, "avc1" to 78)[type]
            if (fields != null || type in setOf("moov", "trak", "mdia", "minf", "dinf", "stbl")) {
                parent.children.add(readBoxes(body.position(fields ?: 0).slice(), ContainerBox(mp4.BoxType(type))))
            } else parent.children.add(ByteBufferAtom(mp4.BoxType(type), body))
        }
        return parent
    }

    private fun find(root: Box, vararg path: String) = LinkedList<Box>().also { Box.collectByPath(root, LinkedList(path.toList()), it) }

    @Test
    fun sessionFramesBecomeItsMp4AtTheStop() {
        val backend = BackendStandIn(setOf("video-key"), Files.createTempDirectory("up").toFile()).start()
        // Activities get display-bound contexts, as on a device (the frame job reads the display's rotation).
        System.setProperty("robolectric.createActivityContexts", "true")
        try {
            SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
            Robolectric.setupContentProvider(UXCamContentProvider::class.java)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            activity.setContentView(TextView(activity).apply { text = "Recorded"; setBackgroundColor(Color.GREEN) })
            UXCam.startWithConfiguration(UXConfig.Builder("video-key").build())
            val scope = RecordingUtils.screenVideoController()
            val encoder = { scope.result.get()?.encoder }
            val deadline = System.currentTimeMillis() + 20_000
            while ((encoder()?.frameCount?.get() ?: 0) < 2 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20)
            }
            val frame = scope.result.get()!!.frameSource!!.state!!
            assertEquals(activity.window.decorView.width, frame.bitmap!!.width)
            assertEquals(activity.window.decorView.height, frame.bitmap!!.height)

            // The post-processing (encryption to video.zip) waits until the MP4 was read.
            val gate = java.util.concurrent.CountDownLatch(1)
            val postProcessing = scope.result.get()!!.wrapper.target as java.util.concurrent.ExecutorService
            postProcessing.submit { gate.await() }
            UXCam.m()
            val stopDeadline = System.currentTimeMillis() + 20_000
            while (scope.result.get()!!.isEncoding && System.currentTimeMillis() < stopDeadline) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
            }
            val video = scope.result.get()!!.videoConfig!!.outputFile
            val root = readBoxes(ByteBuffer.wrap(video.readBytes()), ContainerBox(mp4.BoxType("file")))
            assertEquals(listOf("ftyp", "mdat", "moov"), root.children.map { (it as Box).type.name })
            assertEquals(1, find(root, "moov", "trak", "mdia", "minf", "stbl", "stsd", "avc1", "avcC").size)
            val stsz = find(root, "moov", "trak", "mdia", "minf", "stbl", "stsz")[0] as ByteBufferAtom
            assertEquals(encoder()!!.frameCount.get(), stsz.buffer.getInt(8))
            gate.countDown()
            postProcessing.submit {}.get(10, java.util.concurrent.TimeUnit.SECONDS)
            // Encrypted to video.zip (the MP4 removed) exactly when the config says so.
            val encrypted = scope.result.get()!!.videoConfig!!.hasAudio
            assertEquals(listOf(encrypted, !encrypted), listOf(File(video.parentFile, "video.zip").exists(), video.exists()))
        } finally {
            System.clearProperty("robolectric.createActivityContexts")
            backend.stop()
        }
    }
}
