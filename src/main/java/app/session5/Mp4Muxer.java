/*
 * Writes a single encoded track into an MP4 file through Android's MediaMuxer, with every method
 * holding the same lock. setFormat must come first and only once: it adds the track and starts the
 * muxer, and writeSample throws until then. finish stops a started muxer at most once and lets a
 * stop failure reach the caller, while close stops it if still running, releases it and logs
 * rather than throws on failure.
 */
package app.session5;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class Mp4Muxer implements VideoFileWriter {
    public final Object lock = new Object();
    public final File file;
    public MediaMuxer muxer;
    /**
     * Stays -1 until setFormat adds the track.
     */
    public int trackIndex = -1;
    public boolean started = false;
    public boolean stopped = false;

    public Mp4Muxer(File file) throws IOException {
        this.file = file;

        // MediaMuxer opens the path in its constructor, so a missing parent directory is created
        // first.
        final File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parentFile.mkdirs();
        }

        this.muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public final File getFile() {
        return file;
    }

    @Override
    public final void finish() {
        synchronized (lock) {
            if (stopped) return;
            if (muxer != null && started) {
                try {
                    // If stop throws, started is still cleared but stopped stays false and the
                    // exception reaches the caller; close then only releases.
                    muxer.stop();
                } finally {
                    started = false;
                }
            }
            stopped = true;
        }
    }

    @Override
    public final void close() {
        synchronized (lock) {
            if (muxer != null) {
                // Skipped when finish already stopped the muxer or setFormat never started it.
                if (started && !stopped) {
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        Verbose.debugW(new ErrorLogAction(0, e), Verbose.LogTag.SCREEN_RECORDING);
                    } finally {
                        started = false;
                    }
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    Verbose.debugW(new ErrorLogAction(1, e), Verbose.LogTag.SCREEN_RECORDING);
                }
                // Afterwards started is false on every path, so writeSample throws and setFormat
                // only logs.
                muxer = null;
            }
        }
    }

    @Override
    public final void setFormat(final MediaFormat mediaFormat) {
        synchronized (lock) {
            // A second call throws, so the file holds only the first format's track.
            if (started) {
                throw new IllegalStateException("Output format changed after muxer already started");
            }

            if (muxer != null) {
                trackIndex = muxer.addTrack(mediaFormat);
                muxer.start();
                started = true;
            } else {
                Verbose.debugW(new LogAction(2), Verbose.LogTag.SCREEN_RECORDING);
            }
        }
    }

    @Override
    public final void writeSample(long presentationTimeUs, ByteBuffer data, int bufferFlags) {
        synchronized (lock) {
            if (!started) {
                throw new IllegalStateException("Cannot write sample before muxer is started");
            }

            if (muxer != null) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The sample is framed by the buffer's position and remaining bytes, e.g. position
                // 0 and limit 4096 give size 4096.
                bufferInfo.offset = data.position();
                bufferInfo.size = data.remaining();
                bufferInfo.presentationTimeUs = presentationTimeUs;
                bufferInfo.flags = bufferFlags;

                muxer.writeSampleData(trackIndex, data, bufferInfo);
            } else {
                Verbose.debugW(new LogAction(3), Verbose.LogTag.SCREEN_RECORDING);
            }
        }
    }
}
