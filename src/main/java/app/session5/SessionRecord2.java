/*
 * Persists a session's progress as JSON and converts it to and from SessionRecord. fromJson and
 * toJson round-trip every field. fromSessionData and applyTo copy fields between the two types
 * under different names; for example, hasVideo maps to retryable, dataReady to complete,
 * videoReady to failed and lastError to uploadKey. Missing values fall back to defaults, so
 * partial JSON still loads. Equality and hashing use only localSessionId.
 */
package app.session5;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionRecord2 {
    public String localSessionId;
    public String backendSessionId;

    public boolean hasVideo;
    public boolean videoReady;
    public boolean dataReady;
    public String dataFile;
    public String videoFile;
    public boolean videoEncrypted;
    public boolean uploadedData;
    public boolean uploadedVideo;
    public long createdAt;
    public long lastUpdated;
    public String lastError;
    public boolean pairTimeoutReached;
    public String sessionFolder;
    public String status;
    public boolean cancelled;
    public int cancelReason;

    public SessionRecord2() {
    }

    public static SessionRecord2 fromJson(JSONObject json) {
        SessionRecord2 rec = new SessionRecord2();
        // With org.json, optString with a null fallback returns null for an absent key. This
        // matches toJson, which drops any key whose value is null.
        rec.localSessionId = json.optString("localSessionId", null);
        rec.backendSessionId = json.optString("backendSessionId", null);
        // hasVideo defaults to true, unlike every other boolean here, which defaults to false.
        rec.hasVideo = json.optBoolean("hasVideo", true);
        rec.dataReady = json.optBoolean("dataReady", false);
        rec.videoReady = json.optBoolean("videoReady", false);
        rec.dataFile = json.optString("dataFile", null);
        rec.videoFile = json.optString("videoFile", null);
        rec.videoEncrypted = json.optBoolean("videoEncrypted", false);
        rec.uploadedData = json.optBoolean("uploadedData", false);
        rec.uploadedVideo = json.optBoolean("uploadedVideo", false);
        // A missing createdAt takes the current time. A missing lastUpdated then copies that same
        // value, so the two match.
        rec.createdAt = json.optLong("createdAt", System.currentTimeMillis());
        rec.lastUpdated = json.optLong("lastUpdated", rec.createdAt);
        rec.lastError = json.optString("lastError", null);
        rec.pairTimeoutReached = json.optBoolean("pairTimeoutReached", false);
        rec.sessionFolder = json.optString("sessionFolder", null);
        // A missing status defaults to WAITING_FOR_DATA, the same name applyTo falls back to.
        rec.status = json.optString("status", "WAITING_FOR_DATA");
        rec.cancelled = json.optBoolean("cancelled", false);
        rec.cancelReason = json.optInt("cancelReason", 0);
        return rec;
    }

    /**
     * Builds a snapshot from a live record. cancelled and cancelReason are not set, so they stay
     * false and 0.
     */
    public static SessionRecord2 fromSessionData(SessionRecord record) {
        SessionRecord2 rec = new SessionRecord2();
        rec.localSessionId = record.sessionId;
        rec.backendSessionId = record.metadata;
        rec.hasVideo = record.retryable;
        rec.dataReady = record.complete;
        rec.videoReady = record.failed;
        rec.dataFile = record.dataFile != null ? record.dataFile.getAbsolutePath() : null;
        rec.videoFile = record.videoFile != null ? record.videoFile.getAbsolutePath() : null;
        rec.videoEncrypted = record.paused;
        rec.uploadedData = record.locked;
        rec.uploadedVideo = record.finalized;
        rec.createdAt = record.createdAt;
        // lastUpdated is always the time of the conversion, not a value taken from the record.
        rec.lastUpdated = System.currentTimeMillis();
        rec.lastError = record.uploadKey;
        // Pairing times out one hour after creation
        rec.pairTimeoutReached = (System.currentTimeMillis() - record.createdAt) > 3600000L;
        rec.sessionFolder = record.sourceFile != null ? record.sourceFile.getAbsolutePath() : null;
        // The enum constant's name is stored so that applyTo can restore it with valueOf.
        rec.status = (record.state != null ? record.state.name() : "WAITING_FOR_DATA");
        return rec;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json removes a key when put receives null, so null string fields are left out of the
        // output.
        json.put("localSessionId", this.localSessionId);
        json.put("backendSessionId", this.backendSessionId);
        json.put("hasVideo", this.hasVideo);
        json.put("dataReady", this.dataReady);
        json.put("videoReady", this.videoReady);
        json.put("dataFile", this.dataFile);
        json.put("videoFile", this.videoFile);
        json.put("videoEncrypted", this.videoEncrypted);
        json.put("uploadedData", this.uploadedData);
        json.put("uploadedVideo", this.uploadedVideo);
        json.put("createdAt", this.createdAt);
        // A lastUpdated of zero, as in a record built with the no-argument constructor, is written
        // as the current time instead.
        long safeUpdated = this.lastUpdated == 0 ? System.currentTimeMillis() : this.lastUpdated;
        json.put("lastUpdated", safeUpdated);
        json.put("lastError", this.lastError);
        json.put("pairTimeoutReached", this.pairTimeoutReached);
        json.put("sessionFolder", this.sessionFolder);
        String jsonStatus = this.status == null ? "WAITING_FOR_DATA" : this.status;
        json.put("status", jsonStatus);
        json.put("cancelled", this.cancelled);
        json.put("cancelReason", this.cancelReason);
        return json;
    }

    /**
     * Copies stored state back into a live record. localSessionId, cancelled and cancelReason are
     * not copied.
     */
    public final void applyTo(SessionRecord record) {
        record.retryable = this.hasVideo;
        record.complete = this.dataReady;
        record.failed = this.videoReady;
        record.createdAt = this.createdAt;
        record.locked = this.uploadedData;
        record.finalized = this.uploadedVideo;
        record.paused = this.videoEncrypted;
        record.uploadKey = this.lastError;
        // A null or empty backend id leaves the record's existing metadata in place.
        if (this.backendSessionId != null && !this.backendSessionId.isEmpty()) {
            record.metadata = this.backendSessionId;
        }
        // sourceFile is set to the parent folder of dataFile, then to the parent of videoFile if
        // that is also set. So the video file's folder wins when both exist.
        if (this.dataFile != null) {
            record.dataFile = new File(this.dataFile);
            if (record.dataFile.getParentFile() != null) {
                record.sourceFile = record.dataFile.getParentFile();
            }
        }
        if (this.videoFile != null) {
            record.videoFile = new File(this.videoFile);
            if (record.videoFile.getParentFile() != null) {
                record.sourceFile = record.videoFile.getParentFile();
            }
        }

        if (this.sessionFolder != null) {
            // The folder is passed to record.loadMetadata only after the file fields are set.
            record.loadMetadata(new File(this.sessionFolder));
        }

        if (this.status != null) {
            UploadStatus status = null;

            // An unknown status name is mapped to WAITING_FOR_DATA instead of letting the
            // exception escape.
            try {
                status = UploadStatus.valueOf(this.status);
            } catch (IllegalArgumentException e) {
                status = UploadStatus.WAITING_FOR_DATA;
            }

            if (status != null) {
                record.state = status;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SessionRecord2)) return false;
        SessionRecord2 other = (SessionRecord2) o;
        // Two records with null ids are equal, and hashCode returns 0 for them. Changing
        // localSessionId while a record is in a hash set or map loses it there.
        return Objects.equals(this.localSessionId, other.localSessionId);
    }

    @Override
    public int hashCode() {
        return this.localSessionId != null ? this.localSessionId.hashCode() : 0;
    }
}
