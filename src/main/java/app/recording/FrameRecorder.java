package app.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.recyclerview.widget.b_2;

import app.codec.ScreenEnvironment;
import app.session5.ColorFormat;
import app.session5.RecordingUtils;
import app.session5.YuvConverter;

import com.google.android.material.textfield.k_2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import mp4.Mp4FileWriter;

/**
 * Encodes RGB pictures with the software H.264 encoder into an MP4 file. The last written frame is
 * kept in freezeState so it can be held on screen (holdFor) until a later time.
 */
public final class FrameRecorder {
    public final long frameIntervalMs;
    public Object freezeState;
    /** The output channel when the file is written through one; closed by VideoEncoder when no frame came. */
    public Object channelWrapper;

    private final Mp4FileWriter muxer;
    private final ScreenEnvironment encoder = new ScreenEnvironment(24, false);
    private final YuvConverter converter = new YuvConverter();
    private k_2 yuvFrame;
    private ByteBuffer buffer;
    private boolean formatSet;

    public FrameRecorder(File outputFile, int frameDurationMs) throws IOException {
        this.frameIntervalMs = frameDurationMs;
        this.muxer = new Mp4FileWriter(outputFile);
        this.channelWrapper = muxer.channel;
    }

    /** Writes the picture as the frame shown from ptsMs on. */
    public void writeFrame(k_2 rgb, long ptsMs) throws IOException {
        if (yuvFrame == null) {
            yuvFrame = k_2.b(rgb.a, rgb.b, ColorFormat.YUV420J);
            buffer = ByteBuffer.allocate(rgb.a * rgb.b * 2 + 4096);
        }
        converter.convert(rgb, yuvFrame);
        buffer.clear();
        ByteBuffer encoded = encoder.convertToBuffer(yuvFrame, buffer);
        ByteBuffer sample = ByteBuffer.allocate(encoded.remaining());
        sample.put(encoded).flip();
        if (!formatSet) {
            ArrayList<ByteBuffer> sps = new ArrayList<>();
            ArrayList<ByteBuffer> pps = new ArrayList<>();
            RecordingUtils.extractParameterSets(sample.duplicate(), sps, pps);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, rgb.a, rgb.b);
            format.setByteBuffer("csd-0", sps.isEmpty() ? ByteBuffer.allocate(0) : sps.get(0));
            format.setByteBuffer("csd-1", pps.isEmpty() ? ByteBuffer.allocate(0) : pps.get(0));
            muxer.setFormat(format);
            formatSet = true;
        }
        muxer.writeSample(ptsMs * 1000L, sample.duplicate(), MediaCodec.BUFFER_FLAG_KEY_FRAME);
        freezeState = new b_2(sample, ptsMs);
    }

    /** Keeps the last frame on screen holdMs longer: the file shows it until the new end. */
    public void holdFor(long holdMs) {
        b_2 frozen = (b_2) freezeState;
        if (frozen == null || holdMs <= 0) {
            return;
        }
        frozen.b += holdMs;
        muxer.endUs = frozen.b * 1000L;
    }

    /** Finishes the file. */
    public void flush() throws IOException {
        freezeState = null;
        muxer.close();
    }
}
