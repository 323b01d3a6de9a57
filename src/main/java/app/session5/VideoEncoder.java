/*
 * Records screen frames into a video file along one of two paths that initEncoder picks from a
 * feature flag: H.264 samples written through a VideoFileWriter, or bitmaps handed to a
 * FrameRecorder. A session runs start, then encodeFrame2 for each captured packet, then
 * stopEncoding, which setCaptureTime and release also reach. The atomic flags and counters are
 * shared by these calls: running gates encoding and makes stopping happen once, released makes
 * release permanent, and lastCaptureTime caps the end of the video. Every packet passed to
 * encodeFrame2 ends up in frameSink, and the listener is told whether a non-empty file was
 * produced.
 */
package app.session5;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.uxcam.screenaction.log.Verbose;

import app.codec.ScreenEnvironment;
import app.recording.FrameRecorder;
import app.ui.ExceptionLogMessage;
import app.ui.StringLogMessage;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class VideoEncoder {
    public final VideoConfig config;
    public final StateHolder2 frameSink;
    public final TelemetryCounters stats;

    public VideoFileWriter muxer;
    public EncoderListenerImpl listener;
    /**
     * Set true by start and back to false by the one stopEncoding call that wins the
     * compareAndSet.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Counts bitmaps handed to encodeBitmap, including ones it later drops for a negative time;
     * zero at stop means the session is finished as data-only.
     */
    public final AtomicInteger frameCount = new AtomicInteger(0);
    /**
     * Capture cutoff in microseconds (divided by 1000 to get ms at stop); -1 means no cutoff has
     * been set.
     */
    public final AtomicLong lastCaptureTime = new AtomicLong(-1);

    /**
     * Set only on the flag-on path by initEncoder, together with yuvConverter and inputBuffer;
     * encodeBitmap uses that path only when all of them and muxer are non-null.
     */
    public ScreenEnvironment h264Encoder;
    public YuvConverter yuvConverter;
    public com.google.android.material.textfield.k_2 yuvFrame;
    public java.nio.ByteBuffer inputBuffer;
    /**
     * Refilled for every encoded frame; only the first entries are read, when the format header is
     * written.
     */
    public final java.util.ArrayList<java.nio.ByteBuffer> spsBuffers = new java.util.ArrayList<>();
    public final java.util.ArrayList<java.nio.ByteBuffer> ppsBuffers = new java.util.ArrayList<>();
    public boolean headerWritten = false;

    /**
     * Set only on the flag-off path; initEncoder sets either this or muxer, never both.
     */
    public FrameRecorder frameRecorder;

    /**
     * Builds a session's video settings from the app's recording config: the capture size measured
     * for the configured width (16:9 portrait when the screen gives none), rounded up to a multiple
     * of align; fps from the frame time in ms (at least 1); bitrate 150 kbps scaled by the square
     * root of the pixel ratio to 480x320; key frames every min(10, 100 / fps) seconds, at least 1.
     */
    public static final class Builder {
        public final android.content.Context context;
        public final int align;

        public Builder(int align) {
            // Only align is read by createConfig, so a builder without a context still produces a
            // config.
            this.context = null;
            this.align = align;
        }

        public Builder(android.content.Context context, Builder sizing) {
            this.context = context;
            this.align = sizing.align;
        }

        public VideoSessionConfig createConfig(Integer quality) {
            RecordingConfig rc = ServiceContainer.getInstance().getRecordingConfig();
            app.camera.CameraSizeQuery sizeQuery = app.camera.CameraSizeQuery.getInstance();
            sizeQuery.setSelectedIndex(-1);
            sizeQuery.measure(rc.screenVideoWidth, new android.graphics.Rect());
            sizeQuery.setCached(false);
            // Width and height are read after the measure call and setCached(false).
            int width = sizeQuery.getWidth();
            int height = sizeQuery.getHeight();
            if (width <= 0 || height <= 0) {
                width = Math.max(1, rc.screenVideoWidth);
                // Fallback keeps a 9:16 portrait shape: a configured width of 720 gives a height
                // of 1280.
                height = Math.max(1, Math.round(width * 16.0f / 9.0f));
            }
            // Rounds up to a multiple of align: with align 16, 1080 becomes (1080 + 15) / 16 * 16
            // = 1088, while 1280 stays 1280.
            width = (width + align - 1) / align * align;
            height = (height + align - 1) / align * align;
            // A frame time of 100 ms gives 10 fps, and a frame time of 3000 ms rounds to 0 and is
            // raised to 1.
            int fps = rc.screenVideoFrameTime > 0 ? Math.max(1, Math.round(1000.0f / rc.screenVideoFrameTime)) : 1;
            // For 720x1280 the pixel ratio is 921600 / 153600 = 6, so the bitrate is 150000 *
            // sqrt(6), about 367423.
            int bitrate = (int) (150_000 * Math.sqrt((double) width * height / (480 * 320)));
            // The last argument is min(10, max(1, 100 / fps)): 10 fps gives 10, 30 fps gives 3,
            // and 1 fps gives 100, capped to 10.
            return new VideoSessionConfig(quality != null ? quality : rc.videoQuality, width, height, bitrate, fps, Math.min(10, Math.max(1, 100 / fps)));
        }
    }

    public VideoEncoder(VideoConfig cfg, StateHolder2 sink, TelemetryCounters statsCounter) {
        this.config = cfg;
        this.frameSink = sink;
        this.stats = statsCounter;
    }

    public void start() {
        // Once release has run, the encoder cannot be started again.
        if (released.get()) {
            throw new IllegalStateException("Encoder has been released");
        }
        // Only the call that flips running from false to true initialises. If initEncoder throws,
        // running stays true, so a later stopEncoding still goes through its finishing steps.
        if (running.compareAndSet(false, true)) {
            try {
                initEncoder();
            } catch (Exception e) {
                Verbose.debugE(new ExceptionLogMessage(15,e), Verbose.LogTag.SCREEN_RECORDING);
                if (listener != null) {
                    listener.onEncodingFailed(e);
                }
            }
        }
    }

    public void stopEncoding() {
        // Only one stop proceeds, so the second call made by release or setCaptureTime after an
        // earlier stop does nothing.
        if (!running.compareAndSet(true, false)) return;

        try {
            // No frames encoded: the session is data-only
            if (frameCount.get() == 0) {
                // Runs when every packet was skipped or no bitmap was usable, and reports failure
                // instead of checking a file.
                finishWithoutFrames();
                return;
            }

            if (muxer != null) {
                muxer.finish();
            } else if (frameRecorder != null) {
                // Before flushing, hold the last frame up to the last capture time
                // so the video's last frame represents the last known screen state.
                long lastTsUs = lastCaptureTime.get();
                if (lastTsUs >= 0) {
                    long endMs = lastTsUs / 1000L;
                    androidx.recyclerview.widget.b_2 frozen = (androidx.recyclerview.widget.b_2) frameRecorder.freezeState;
                    if (frozen != null) {
                        // endMs * 1000 / 1000 is just endMs. With lastTsUs 5,000,000 and frozen.b
                        // 4200, holdFor receives 800 before the flush.
                        long holdMs = (endMs <= 0 ? 0 : endMs * 1000 / 1000L) - frozen.b;
                        if (holdMs > 0) {
                            frameRecorder.holdFor(holdMs);
                        } else {
                            // Freeze already covers the end — just clear the state.
                            frameRecorder.freezeState = null;
                        }
                    }
                    frameRecorder.flush();
                } else {
                    // No timestamp info; flush whatever is in the buffer as-is.
                    if (frameRecorder.freezeState != null) {
                        // With no cutoff known, an active freeze is held for one frame interval so
                        // it is not dropped at the flush.
                        frameRecorder.holdFor(frameRecorder.frameIntervalMs);
                    }
                    frameRecorder.flush();
                }
            }

            // Verify the output file after finishing to catch 0-byte files
            File outputFile = (muxer != null) ? muxer.getFile() : config.outputFile;
            // -1 marks a missing file, so both a missing and an empty file fail the check below.
            long fileSize = outputFile.exists() ? outputFile.length() : -1;
            Verbose.debugD(new SessionLogMessage(this, fileSize, outputFile, 0),
                    Verbose.LogTag.SCREEN_RECORDING);

            if (fileSize <= 0) {
                String msg = String.format(
                    "Video file is %d bytes after encoding %d frames (expected > 0). File: %s",
                    fileSize, frameCount.get(),
                    outputFile.getAbsolutePath());
                Verbose.debugE(new StringLogMessage(msg, 9), Verbose.LogTag.SCREEN_RECORDING);

                java.util.HashMap<String, String> details = new java.util.HashMap<>();
                details.put("reason", "Video file has 0 bytes despite encoding frames");
                details.put("frame_count", String.valueOf(frameCount.get()));
                details.put("file_size", String.valueOf(fileSize));
                details.put("file_path", outputFile.getAbsolutePath());
                RecordingUtils.logError("[ #event# ]".replace("#event#", "JCodecEncoder::finishEncoding()"), details);

                if (listener != null) {
                    // The listener gets a failure and never a completion when the file is empty,
                    // even though frames were counted.
                    listener.onEncodingFailed(new EncodeFileException(msg));
                }
            } else if (listener != null) {
                listener.onEncodingComplete(outputFile);
            }
        } catch (Exception e) {
            Verbose.debugE(new ExceptionLogMessage(14, e), Verbose.LogTag.SCREEN_RECORDING);
            if (listener != null) {
                listener.onEncodingFailed(e);
            }
            java.util.HashMap<String, String> details = new java.util.HashMap<>();
            details.put("site_of_error", "JCodecEncoder::finishEncoding()");
            details.put("reason", e.getMessage());
            RecordingUtils.logError("[ #event# ]".replace("#event#", "EXCEPTION"), details);
        } finally {
            try {
                // The writer is closed and cleared whether finishing succeeded or threw. With
                // muxer null, encodeBitmap no longer takes the flag-on branch.
                if (muxer != null) {
                    muxer.close();
                    muxer = null;
                }
            } catch (Exception e) {
                Verbose.debugW(new ExceptionLogMessage(13,e), Verbose.LogTag.SCREEN_RECORDING);
            }
        }
    }

    /**
     * Handles the case where the encoder was started but no frames were ever encoded:
     * logs the reason, closes the recorder's output channel, deletes an empty output
     * file and reports the data-only session to the listener.
     */
    public void finishWithoutFrames() {
        // Local log
        Verbose.debugW(new SessionLogMessage2(20),
                Verbose.LogTag.SCREEN_RECORDING);

        // Telemetry
        java.util.HashMap<String, String> details = new java.util.HashMap<>();
        details.put("reason", "No video frames were encoded; treating session as data-only");
        RecordingUtils.logWarning("[ #event# ]".replace("#event#", "JCodecEncoder::finishEncoding()"), details);

        try {
            // Failures while closing or deleting are swallowed so the listener is still notified
            // below.
            if (frameRecorder != null) {
                // Close the recorder's output channel if it is still open
                FileChannelWrapper channelWrapper = (FileChannelWrapper) frameRecorder.channelWrapper;
                if (channelWrapper != null) {
                    AbstractInterruptibleChannel ch = channelWrapper.channel;
                    if (ch.isOpen()) {
                        ch.close();
                    }
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // Only a zero-length file is removed; a file that already holds data is kept.
            if (config.outputFile != null && config.outputFile.exists() && config.outputFile.length() == 0) {
                //noinspection ResultOfMethodCallIgnored
                config.outputFile.delete();
            }
        } catch (Exception ignored) {
        }

        if (listener != null) {
            listener.onEncodingFailed(new EncodeFileException(
                    "No video frames were encoded; treating session as data-only"));
        }
    }

    /**
     * Encodes one captured packet when the session is running, then always publishes the packet to
     * frameSink, whether it was encoded, skipped or failed.
     */
    public void encodeFrame2(final FramePacket framePacket) {

        StateHolder2 sink = frameSink;

        // After stop or release, packets skip encoding but still update the sink.
        if (!running.get() || released.get()) {
            sink.setCurrent(framePacket);
            return;
        }

        try {
            Bitmap rgbBitmap = null;
            Bitmap screenshot = framePacket.bitmap;
            try {
                // A missing or recycled bitmap is replaced only when the packet is marked
                // BlackFrame; any other unusable bitmap is skipped without counting.
                if ((null == screenshot || screenshot.isRecycled())
                        && "BlackFrame".equals(framePacket.captureMethod)) {
                    // The substitute has the configured size and is filled with opaque black.
                    rgbBitmap = Bitmap.createBitmap(config.width, config.height, Bitmap.Config.ARGB_8888);
                    rgbBitmap.eraseColor(0xff000000);
                    screenshot = rgbBitmap;
                }
                if (screenshot != null && !screenshot.isRecycled()) {
                    // The count rises before encoding, so a frame whose encoding throws still
                    // counts toward the non-empty check at stop.
                    frameCount.getAndIncrement();
                    encodeBitmap(framePacket, screenshot);
                }
            } finally {
                // Only the locally created black bitmap is recycled; the packet's own bitmap is
                // left to its owner.
                if (rgbBitmap != null && !rgbBitmap.isRecycled()) {
                    rgbBitmap.recycle();
                }
            }

        } catch (Exception e) {
            Verbose.debugE(new ExceptionLogMessage(16,e), Verbose.LogTag.SCREEN_RECORDING);
            java.util.HashMap<String, String> details = new java.util.HashMap<>();
            details.put("site_of_error", "JCodecEncoder::encodeFrame()");
            details.put("reason", e.getMessage());
            RecordingUtils.logError("[ #event# ]".replace("#event#", "EXCEPTION"), details);
        } finally {

            sink.setCurrent(framePacket);
        }
    }

    public void release() {

        // The compareAndSet makes release run only once, even under concurrent calls.
        if (!released.compareAndSet(false, true)) {
            return;
        }

        stopEncoding();
        // The sink is reset after stopping, so the listener has already been notified by then.
        frameSink.reset();
    }

    public void setListener(EncoderListenerImpl listener) {
        this.listener = listener;
    }

    public void setCaptureTime(long time) {
        // Records the cutoff before stopping so the freeze hold in stopEncoding can read it.
        this.lastCaptureTime.set(time);

        stopEncoding();
    }

    public void initEncoder() throws IOException {
        VideoConfig cfg = config;

        // At 30 fps this is round(33.33) = 33 ms; at 3000 fps it rounds to 0 and is raised to 1.
        int frameDurationMs = Math.round((float) 1000 / cfg.frameRate);
        frameDurationMs = Math.max(1, frameDurationMs);

        if (FeatureFlags.isEnabled("crash_safe_video")) {
            muxer = RecordingUtils.createVideoWriter(config, true);
            h264Encoder = new ScreenEnvironment(24, false);
            ColorFormat outputFormat = ColorFormat.YUV420J;
            // If no RGB converter to YUV420J is registered, yuvConverter stays null and
            // encodeBitmap writes nothing on either branch, because muxer is set.
            Map converters = (Map) ConverterRegistry.converters.get(ColorFormat.RGB);
            yuvConverter = converters == null ? null : (YuvConverter) converters.get(outputFormat);
            // A 4 MiB buffer is allocated once and cleared before each frame is encoded into it.
            inputBuffer = java.nio.ByteBuffer.allocate(4 * 1024 * 1024);
        } else {
            frameRecorder = new FrameRecorder(cfg.outputFile, frameDurationMs);
        }
    }

    public void encodeBitmap(final FramePacket framePacket, final Bitmap bitmap) throws IOException {

        long presentationTimeMs = framePacket.captureTimeRelativeMs;

        long startTime = System.currentTimeMillis();

        // Frames with a negative relative time are dropped with a warning and add nothing to
        // stats.
        if (presentationTimeMs < 0) {
            java.util.HashMap<String, String> details = new java.util.HashMap<>();
            details.put("site_of_error", "JCodecEncoder::encodeFrameInternal()");
            details.put("reason", "FramePacket arrived with negative captureTimeRelativeMs");
            RecordingUtils.logWarning(
                "[ #event# ]".replace("#event#", "Encoder Frame Dropped"), details);
            return;
        }

        if (muxer != null && h264Encoder != null && yuvConverter != null && inputBuffer != null) {
            // Flag-on path: H.264 encoding into the crash-safe video writer

            // Convert Bitmap to a picture
            com.google.android.material.textfield.k_2 srcFrame = AppComponents.convertBitmap(bitmap);

            // Create output YUV frame if needed
            if (yuvFrame == null) {
                ColorFormat[] outputFormats = {ColorFormat.YUV420J};
                ColorFormat outputFormat = outputFormats[0];
                // The YUV target is created from the first frame and reused for every later frame.
                yuvFrame = com.google.android.material.textfield.k_2.b(srcFrame.a, srcFrame.b, outputFormat);
            }

            // Convert to YUV
            yuvConverter.convert(srcFrame, yuvFrame);

            // Encode to H264
            inputBuffer.clear();
            java.nio.ByteBuffer result = h264Encoder.convertToBuffer(yuvFrame, inputBuffer);

            // Extract SPS/PPS
            spsBuffers.clear();
            ppsBuffers.clear();
            RecordingUtils.extractParameterSets(result, spsBuffers, ppsBuffers);

            // Convert Annex-B H.264 to AVC format (length-prefixed)
            java.nio.ByteBuffer nalSource = result.duplicate();
            java.nio.ByteBuffer avcBuffer = result.duplicate();
            int offset = avcBuffer.position();
            for (Buffer nal = RecordingUtils.findNalUnit(nalSource);
                 nal != null;
                 nal = RecordingUtils.findNalUnit(nalSource)) {
                // Replace start code with length prefix
                avcBuffer.position(offset);
                avcBuffer.putInt(nal.remaining());
                // Each NAL unit takes 4 bytes of prefix plus its length: starting at 0, a 20-byte
                // unit gets its length written at bytes 0 to 3, and the next prefix goes at 24.
                offset += 4 + nal.remaining();
            }

            // Write the format header once
            if (!headerWritten) {
                // Copies are taken through duplicate so the positions of the stored buffers stay
                // untouched; an empty array is used when no SPS or PPS was found.
                byte[] sps = spsBuffers.isEmpty() ? new byte[0] : new byte[spsBuffers.get(0).remaining()];
                if (!spsBuffers.isEmpty()) spsBuffers.get(0).duplicate().get(sps);
                byte[] pps = ppsBuffers.isEmpty() ? new byte[0] : new byte[ppsBuffers.get(0).remaining()];
                if (!ppsBuffers.isEmpty()) ppsBuffers.get(0).duplicate().get(pps);

                MediaFormat format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
                // csd-0 and csd-1 are MediaFormat's codec-specific data keys for the SPS and PPS.
                // The header is set once, from the first encoded frame, because headerWritten is
                // never reset.
                format.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", java.nio.ByteBuffer.wrap(pps));
                muxer.setFormat(format);
                headerWritten = true;
            }
            long timestampUs = presentationTimeMs * 1000L;

            // Skip frames with timestamps beyond the lifecycle cutoff.
            long maxTs = lastCaptureTime.get();
            // A cutoff of 5,000,000 µs keeps a frame at 5000 ms and skips one at 5001 ms
            // (5,001,000 µs).
            if (maxTs < 0 || timestampUs <= maxTs) {
                // Every sample is written with the key-frame flag.
                muxer.writeSample(timestampUs, result, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
        } else if (muxer == null && frameRecorder != null) {
            // Flag-off path
            if ("FreezeFrame".equals(framePacket.captureMethod) && presentationTimeMs > 0) {
                // Hold the frozen frame up to this frame's capture time.
                com.google.android.material.textfield.k_2 srcFrame = AppComponents.convertBitmap(bitmap);
                // For positive times this equals presentationTimeMs.
                long capturedAtMs = presentationTimeMs <= 0 ? 0 : 1000 * presentationTimeMs / 1000L;
                androidx.recyclerview.widget.b_2 frozen = (androidx.recyclerview.widget.b_2) frameRecorder.freezeState;
                if (frozen != null) {
                    long holdMs = capturedAtMs - frozen.b;
                    if (holdMs > 0) {
                        frameRecorder.holdFor(holdMs);
                    }
                } else {
                    // No frozen state yet: write the frame, then hold it for the remaining gap.
                    long lastWrittenMs = presentationTimeMs <= 0 ? 0 : 1000 * presentationTimeMs / 1000L;
                    // lastWrittenMs comes from the same expression as capturedAtMs, so holdMs is 0
                    // here and only writeFrame takes effect.
                    long holdMs = capturedAtMs - lastWrittenMs;
                    frameRecorder.writeFrame(srcFrame, presentationTimeMs);
                    if (holdMs > 0) {
                        frameRecorder.holdFor(holdMs);
                    }
                }
            } else {
                com.google.android.material.textfield.k_2 srcFrame = AppComponents.convertBitmap(bitmap);
                // Normal frames, and FreezeFrame packets at time 0, are written at their own
                // capture time.
                frameRecorder.writeFrame(srcFrame, presentationTimeMs);
            }
        }
        // The measured time covers conversion and writing, and also frames skipped by the cutoff.
        long encodeTime = System.currentTimeMillis() - startTime;

        // Record encode metrics
        if (stats != null) {
            // Counts every frame that passed the negative-time check, whether or not a branch
            // wrote it.
            stats.frameCount.incrementAndGet();
            stats.encodeTimeTotal.addAndGet(encodeTime);
        }
    }
}
