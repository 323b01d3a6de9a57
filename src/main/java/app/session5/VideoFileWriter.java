/*
 * Closeable writer of encoded video into a file. It exposes the target file, a format setter,
 * per-sample writes with a timestamp and flags, and finish, each of which may throw IOException.
 */
package app.session5;

import android.media.MediaFormat;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded video samples into an output file.
 */
public interface VideoFileWriter extends Closeable {

    File getFile();

    void finish() throws IOException;

    void setFormat(MediaFormat format) throws IOException;

    void writeSample(long ptsUs, ByteBuffer data,
                     int flags) throws IOException;
}
