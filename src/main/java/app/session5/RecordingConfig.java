/*
 * Immutable recording settings: four switches, three timing values and three video values (width,
 * frame time, quality). A mask constructor fills in defaults, copyWith derives a config with new
 * video values, and equals and hashCode both cover all ten fields.
 */
package app.session5;

public final class RecordingConfig {
    public final boolean encrypt;
    public final boolean trackScreenAction;
    public final boolean recordAppLog;
    public final boolean bundleFiles;
    public final int dataWriteFrequency;
    public final int videoCompletionTimeoutSec;
    public final int crashVideoTimeoutSec;
    public final int screenVideoWidth;
    public final int screenVideoFrameTime;
    public final int videoQuality;

    public RecordingConfig(boolean encrypt, boolean trackScreenAction, boolean recordAppLog, boolean bundleFiles, int dataWriteFrequency, int videoCompletionTimeoutSec, int crashVideoTimeoutSec, int screenVideoWidth, int screenVideoFrameTime, int videoQuality) {
        this.encrypt = encrypt;
        this.trackScreenAction = trackScreenAction;
        this.recordAppLog = recordAppLog;
        this.bundleFiles = bundleFiles;
        this.dataWriteFrequency = dataWriteFrequency;
        this.videoCompletionTimeoutSec = videoCompletionTimeoutSec;
        this.crashVideoTimeoutSec = crashVideoTimeoutSec;
        this.screenVideoWidth = screenVideoWidth;
        this.screenVideoFrameTime = screenVideoFrameTime;
        this.videoQuality = videoQuality;
    }

    /**
     * Each set mask bit replaces its argument: 1 and 2 force encrypt and trackScreenAction true, 4
     * and 8 force recordAppLog and bundleFiles false, 16 sets dataWriteFrequency to -1, and 32 and
     * 64 zero the two timeouts. Width, frame time and quality are always 144, 0 and 3 here.
     * Example: mask 127 yields (true, true, false, false, -1, 0, 0, 144, 0, 3).
     */
    public RecordingConfig(boolean encrypt, boolean trackScreenAction, boolean recordAppLog, boolean bundleFiles, int dataWriteFrequency, int videoCompletionTimeoutSec, int crashVideoTimeoutSec, int mask) {
        this((mask & 1) != 0 ? true : encrypt, (mask & 2) != 0 ? true : trackScreenAction, (mask & 4) != 0 ? false : recordAppLog, (mask & 8) != 0 ? false : bundleFiles, (mask & 16) != 0 ? -1 : dataWriteFrequency, (mask & 32) != 0 ? 0 : videoCompletionTimeoutSec, (mask & 64) != 0 ? 0 : crashVideoTimeoutSec, 144, 0, 3);
    }

    /**
     * Copies the seven non-video fields from recordingConfig. Mask bit 128 keeps the source width
     * and bit 256 keeps the source frame time instead of the arguments, while quality always comes
     * from the argument. Example: mask 384 changes only videoQuality.
     */
    public static RecordingConfig copyWith(RecordingConfig recordingConfig, int width, int frameTime, int quality, int mask) {
        boolean encrypt = recordingConfig.encrypt;
        boolean trackScreenAction = recordingConfig.trackScreenAction;
        boolean recordAppLog = recordingConfig.recordAppLog;
        boolean bundleFiles = recordingConfig.bundleFiles;
        int dataWriteFrequency = recordingConfig.dataWriteFrequency;
        int videoCompletionTimeoutSec = recordingConfig.videoCompletionTimeoutSec;
        int crashVideoTimeoutSec = recordingConfig.crashVideoTimeoutSec;
        if ((mask & 128) != 0) {
            width = recordingConfig.screenVideoWidth;
        }
        if ((mask & 256) != 0) {
            frameTime = recordingConfig.screenVideoFrameTime;
        }
        return new RecordingConfig(encrypt, trackScreenAction, recordAppLog, bundleFiles, dataWriteFrequency, videoCompletionTimeoutSec, crashVideoTimeoutSec, width, frameTime, quality);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingConfig)) {
            return false;
        }
        RecordingConfig config = (RecordingConfig) other;
        return this.encrypt == config.encrypt && this.trackScreenAction == config.trackScreenAction && this.recordAppLog == config.recordAppLog && this.bundleFiles == config.bundleFiles && this.dataWriteFrequency == config.dataWriteFrequency && this.videoCompletionTimeoutSec == config.videoCompletionTimeoutSec && this.crashVideoTimeoutSec == config.crashVideoTimeoutSec && this.screenVideoWidth == config.screenVideoWidth && this.screenVideoFrameTime == config.screenVideoFrameTime && this.videoQuality == config.videoQuality;
    }

    public int hashCode() {
        // Folds the fields in declaration order, starting from the encrypt hash times 31 and
        // adding the videoQuality hash last, so it covers the same ten fields that equals
        // compares.
        return Integer.hashCode(this.videoQuality) + AppComponents.hashInt(this.screenVideoFrameTime, AppComponents.hashInt(this.screenVideoWidth, AppComponents.hashInt(this.crashVideoTimeoutSec, AppComponents.hashInt(this.videoCompletionTimeoutSec, AppComponents.hashInt(this.dataWriteFrequency, AppComponents.hashBoolean(AppComponents.hashBoolean(AppComponents.hashBoolean(Boolean.hashCode(this.encrypt) * 31, this.trackScreenAction), this.recordAppLog), this.bundleFiles))))));
    }

    /** Data write frequency in seconds; negative: no data file is kept. */
    public int getFileLimit() {
        return this.dataWriteFrequency;
    }

    /**
     * The getters below read fields with different names: zip is bundleFiles, ticker is
     * trackScreenAction and writer is recordAppLog.
     */
    public boolean getZipEnabled() {
        return this.bundleFiles;
    }

    public boolean getTickerEnabled() {
        return this.trackScreenAction;
    }

    public boolean getWriterEnabled() {
        return this.recordAppLog;
    }

    public String toString() {
        return "RecordingConfig(encrypt=" + this.encrypt + ", trackScreenAction=" + this.trackScreenAction + ", recordAppLog=" + this.recordAppLog + ", bundleFiles=" + this.bundleFiles + ", dataWriteFrequency=" + this.dataWriteFrequency + ", videoCompletionTimeoutSec=" + this.videoCompletionTimeoutSec + ", crashVideoTimeoutSec=" + this.crashVideoTimeoutSec + ", screenVideoWidth=" + this.screenVideoWidth + ", screenVideoFrameTime=" + this.screenVideoFrameTime + ", videoQuality=" + this.videoQuality + ')';
    }
}
