/*
 * Formats a session duration, a video duration and a tolerance into one duration-mismatch log
 * line.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

public final class DurationMismatchLog implements LogMessage {

    public final float sessionDuration;

    /**
     * Boxed so it can be null, and StringBuilder then appends the text null. Worked example: 12.5,
     * 12.0 and 0.5 give "session=12.5 video=12.0 tolerance=0.5" after the prefix.
     */
    public final Float videoDuration;
    public final float tolerance;

    public DurationMismatchLog(float sessionDuration, Float videoDuration, float tolerance) {
        this.sessionDuration = sessionDuration;
        this.videoDuration = videoDuration;
        this.tolerance = tolerance;
    }

    @Override // com.uxcam.screenaction.log.LogMessage
    public final String build() {
        StringBuilder sb = new StringBuilder("Video/data duration mismatch. session=");
        sb.append(this.sessionDuration);
        sb.append(" video=");
        sb.append(this.videoDuration);
        sb.append(" tolerance=");
        sb.append(this.tolerance);
        return sb.toString();
    }
}
