package com.uxcam.datamodel;

import com.uxcam.screenshot.model.UXCamOcclusion;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration a host app starts a session with; only the app key is required.
 */
public final class UXConfig {

    public enum MultiSessionRecordStatus {
        ENABLED,
        DISABLED,
        DISABLED_BUT_NOT_STARTED
    }

    private String appKey;
    private String environment;
    private List<UXCamOcclusion> occlusions = new ArrayList<>();
    private MultiSessionRecordStatus multiSessionRecordStatus = MultiSessionRecordStatus.ENABLED;
    private boolean improvedScreenCaptureEnabled;
    private boolean crashHandlingEnabled;
    /** Screens are named after their activities and fragments unless a config turns it off. */
    private boolean automaticScreenNameTaggingEnabled = true;
    private boolean honorFlagSecure;
    private boolean frameSyncOcclusionEnabled;
    private boolean experimentalForceQuitVideoRecoveryEnabled;
    private boolean verboseLogEnabled;
    private boolean verboseDebugModeEnabled;
    private boolean readableFragmentNamesEnabled = true;

    private UXConfig(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Takes over every setting of the given config.
     */
    public void apply(UXConfig config) {
        appKey = config.appKey;
        environment = config.environment;
        occlusions = config.occlusions == null ? null : new ArrayList<>(config.occlusions);
        multiSessionRecordStatus = config.multiSessionRecordStatus;
        improvedScreenCaptureEnabled = config.improvedScreenCaptureEnabled;
        crashHandlingEnabled = config.crashHandlingEnabled;
        automaticScreenNameTaggingEnabled = config.automaticScreenNameTaggingEnabled;
        honorFlagSecure = config.honorFlagSecure;
        frameSyncOcclusionEnabled = config.frameSyncOcclusionEnabled;
        experimentalForceQuitVideoRecoveryEnabled = config.experimentalForceQuitVideoRecoveryEnabled;
        verboseLogEnabled = config.verboseLogEnabled;
        verboseDebugModeEnabled = config.verboseDebugModeEnabled;
        readableFragmentNamesEnabled = config.readableFragmentNamesEnabled;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getEnvironment() {
        return environment;
    }

    public List<UXCamOcclusion> getOcclusions() {
        return occlusions;
    }

    public MultiSessionRecordStatus getMultiSessionRecordStatus() {
        return multiSessionRecordStatus;
    }

    public void setMultiSessionRecordStatus(MultiSessionRecordStatus status) {
        this.multiSessionRecordStatus = status;
    }

    public boolean isImprovedScreenCaptureEnabled() {
        return improvedScreenCaptureEnabled;
    }

    public boolean isCrashHandlingEnabled() {
        return crashHandlingEnabled;
    }

    public boolean isAutomaticScreenNameTaggingEnabled() {
        return automaticScreenNameTaggingEnabled;
    }

    public boolean honorFlagSecure() {
        return honorFlagSecure;
    }

    public boolean isFrameSyncOcclusionEnabled() {
        return frameSyncOcclusionEnabled;
    }

    public boolean isExperimentalForceQuitVideoRecoveryEnabled() {
        return experimentalForceQuitVideoRecoveryEnabled;
    }

    public boolean isVerboseLogEnabled() {
        return verboseLogEnabled;
    }

    public boolean isVerboseDebugModeEnabled() {
        return verboseDebugModeEnabled;
    }

    /** Fragment screen names are readable unless a config turns them off. */
    public boolean isReadableFragmentNamesEnabled() {
        return readableFragmentNamesEnabled;
    }

    /** Collects the settings; each build gives a config of its own. */
    public static final class Builder {
        private final UXConfig config;

        public Builder(String appKey) {
            config = new UXConfig(appKey);
        }

        public Builder environment(String environment) {
            config.environment = environment;
            return this;
        }

        public Builder occlusions(List<UXCamOcclusion> occlusions) {
            config.occlusions = occlusions;
            return this;
        }

        public Builder enableCrashHandling(boolean enabled) {
            config.crashHandlingEnabled = enabled;
            return this;
        }

        public Builder enableImprovedScreenCapture(boolean enabled) {
            config.improvedScreenCaptureEnabled = enabled;
            return this;
        }

        public Builder enableAutomaticScreenNameTagging(boolean enabled) {
            config.automaticScreenNameTaggingEnabled = enabled;
            return this;
        }

        public Builder honorFlagSecure(boolean honor) {
            config.honorFlagSecure = honor;
            return this;
        }

        public Builder enableFrameSyncOcclusion(boolean enabled) {
            config.frameSyncOcclusionEnabled = enabled;
            return this;
        }

        public Builder enableExperimentalForceQuitVideoRecovery(boolean enabled) {
            config.experimentalForceQuitVideoRecoveryEnabled = enabled;
            return this;
        }

        public Builder enableVerboseLog(boolean enabled) {
            config.verboseLogEnabled = enabled;
            return this;
        }

        public Builder enableVerboseDebugMode(boolean enabled) {
            config.verboseDebugModeEnabled = enabled;
            return this;
        }

        public Builder enableReadableFragmentNames(boolean enabled) {
            config.readableFragmentNamesEnabled = enabled;
            return this;
        }

        public UXConfig build() {
            UXConfig built = new UXConfig(null);
            built.apply(config);
            return built;
        }
    }
}
