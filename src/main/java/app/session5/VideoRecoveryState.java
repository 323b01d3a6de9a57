/*
 * Immutable record of a video's session, path, type, encoding progress and start time. toString
 * adds a readable type name and the time elapsed since the start.
 */
package app.session5;

public final class VideoRecoveryState {
    public final long startTimeMs;
    public final int videoType;
    public final String sessionId;
    public final String videoPath;
    public final boolean encodingStarted;
    public final boolean encodingCompleted;

    public VideoRecoveryState(String sessionId, String videoPath, int videoType, boolean encodingStarted, boolean encodingCompleted, long startTimeMs) {
        this.sessionId = sessionId;
        this.videoPath = videoPath;
        // An unset type (0) falls back to 2 (MP4)
        int effectiveVideoType = (videoType == 0) ? 2 : videoType;
        this.videoType = effectiveVideoType;
        this.encodingStarted = encodingStarted;
        this.encodingCompleted = encodingCompleted;
        this.startTimeMs = startTimeMs;
    }

    public String toString() {
        // Types map 1 to RAW_H264, 2 to MP4 and 3 to ZIP; any other value prints the text null. A
        // type passed as 0 was stored as 2, so it prints MP4.
        int videoType = this.videoType;
        String name = videoType != 1 ? videoType != 2 ? videoType != 3 ? "null" : "ZIP" : "MP4" : "RAW_H264";
        // Age is measured at each toString call, so it grows between calls and is negative if
        // startTimeMs lies in the future.
        long age = System.currentTimeMillis() - this.startTimeMs;
        return "VideoRecoveryState{sessionId='" + this.sessionId + "', videoPath='" + this.videoPath + "', videoType=" + name + ", encodingStarted=" + this.encodingStarted + ", encodingCompleted=" + this.encodingCompleted + ", age=" + age + "ms}";
    }
}
