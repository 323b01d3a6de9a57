/*
 * Success status that records whether the data and the video were uploaded, with field-by-field
 * equals.
 */
package app.session5;

public final class UploadSuccess extends SessionStatus {
    public final boolean dataUploaded;
    public final boolean videoUploaded;

    public UploadSuccess(boolean dataUploaded, boolean videoUploaded) {
        this.dataUploaded = dataUploaded;
        this.videoUploaded = videoUploaded;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UploadSuccess)) return false;
        UploadSuccess that = (UploadSuccess) other;
        if (this.dataUploaded != that.dataUploaded) return false;
        return this.videoUploaded == that.videoUploaded;
    }

    public final int hashCode() {
        // Example: dataUploaded true and videoUploaded false give 1231 * 31 + 1237 = 39398, using
        // the Boolean.hashCode values 1231 and 1237.
        return Boolean.hashCode(this.videoUploaded) + (Boolean.hashCode(this.dataUploaded) * 31);
    }

    public final String toString() {
        return "Success(dataUploaded=" + this.dataUploaded + ", videoUploaded=" + this.videoUploaded + ')';
    }
}
