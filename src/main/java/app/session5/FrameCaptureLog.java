/*
 * Builds one of two frame-capture log lines from an elapsed time in milliseconds and counters on a
 * BitmapFrameSource. kind 0 selects the resume text and every other value selects the timeout
 * text. The counters are read when build runs, not when the message is created.
 */
package app.session5;

import app.capture.BitmapFrameSource;

import com.uxcam.screenaction.log.LogMessage;

import text.TextFormat;

public final class FrameCaptureLog implements LogMessage {
    public final int kind;
    public final BitmapFrameSource source;
    public final long elapsedMs;

    public FrameCaptureLog(BitmapFrameSource source, long elapsedMs, int kind) {
        this.kind = kind;
        this.source = source;
        this.elapsedMs = elapsedMs;
    }

    @Override // com.uxcam.screenaction.log.LogMessage
    public final String build() {
        switch (this.kind) {
            case 0:
                BitmapFrameSource bitmapFrameSource = this.source;
                bitmapFrameSource.getClass();
                StringBuilder sb = new StringBuilder("BitmapFrameSource: Recording resumed after ");
                sb.append(this.elapsedMs);
                sb.append("ms, skipped ");
                // The number of skipped paused frames reflects the source's counter at the moment
                // build runs.
                return TextFormat.concat(sb, bitmapFrameSource.pausedFramesSkipped, " paused frames");

            default:
                BitmapFrameSource bitmapFrameSource2 = this.source;
                bitmapFrameSource2.getClass();
                // The rate is timeoutCount × 100 / captureCount in double arithmetic, so 3
                // timeouts in 40 captures prints 7.5. A captureCount of 0 yields NaN or Infinity
                // rather than throwing.
                return "Frame capture timeout after " + this.elapsedMs + "ms (attempt #" + bitmapFrameSource2.captureCount + ", timeout rate: " + (((bitmapFrameSource2.timeoutCount) * 100.0d) / bitmapFrameSource2.captureCount) + "%)";
        }
    }
}
