package app.session5

/** Where a session stands in the upload pipeline; the manifest stores the name. */
enum class UploadStatus {
    WAITING_FOR_DATA, READY, SCHEDULED, IN_PROGRESS, COMPLETED, FAILED
}
