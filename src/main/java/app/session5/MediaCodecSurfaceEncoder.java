package app.session5;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Hardware H.264 encoding: each frame's bitmap is drawn onto the codec's input surface and the
 * encoded samples go to the same video writer the software path uses.
 */
public class MediaCodecSurfaceEncoder extends VideoEncoder {
    public MediaCodec codec;
    public Surface inputSurface;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /** Frame times in µs, in drawing order; a surface frame carries no time of its own. */
    private final ArrayDeque<Long> pendingPtsUs = new ArrayDeque<>();

    public MediaCodecSurfaceEncoder(VideoConfig cfg, StateHolder2 sink, TelemetryCounters statsCounter) {
        super(cfg, sink, statsCounter);
    }

    @Override
    public void initEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();
        muxer = RecordingUtils.createVideoWriter(config, FeatureFlags.isEnabled("crash_safe_video"));
    }

    /** The canvas a frame is drawn with. */
    protected Canvas lockCanvas(Surface surface) {
        return surface.lockCanvas(null);
    }

    @Override
    public void encodeBitmap(FramePacket framePacket, Bitmap bitmap) throws IOException {
        long presentationTimeMs = framePacket.captureTimeRelativeMs;
        if (presentationTimeMs < 0 || codec == null) return;
        long startTime = System.currentTimeMillis();
        Canvas canvas = lockCanvas(inputSurface);
        try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, config.width, config.height), null);
        } finally {
            inputSurface.unlockCanvasAndPost(canvas);
        }
        synchronized (pendingPtsUs) {
            pendingPtsUs.add(presentationTimeMs * 1000L);
        }
        drain(false);
        if (stats != null) {
            stats.frameCount.incrementAndGet();
            stats.encodeTimeTotal.addAndGet(System.currentTimeMillis() - startTime);
        }
    }

    /** Moves the codec's output to the writer; at the end of the stream waits for its last sample. */
    void drain(boolean endOfStream) throws IOException {
        if (endOfStream) codec.signalEndOfInputStream();
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the SPS/PPS (csd-0/csd-1) the writer's header needs.
                muxer.setFormat(codec.getOutputFormat());
                headerWritten = true;
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if (data != null && headerWritten && info.size > 0
                        && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    Long queued;
                    synchronized (pendingPtsUs) {
                        queued = pendingPtsUs.poll();
                    }
                    long timestampUs = queued != null ? queued : info.presentationTimeUs;
                    long maxTs = lastCaptureTime.get();
                    if (maxTs < 0 || timestampUs <= maxTs) {
                        muxer.writeSample(timestampUs, data, info.flags);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    @Override
    public void stopEncoding() {
        // The codec's pending samples reach the writer before the base class finishes the file.
        if (running.get() && codec != null && muxer != null && frameCount.get() > 0) {
            try {
                drain(true);
            } catch (Exception ignored) {
                // The writer still finishes the samples it already holds.
            }
        }
        super.stopEncoding();
        if (!running.get() && codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            if (inputSurface != null) inputSurface.release();
            codec = null;
        }
    }
}
