/*
 * Wraps another upload callback so that the outcome of uploading one auxiliary file is logged
 * before the event is passed on. onSessionStarted logs a success entry with the file path,
 * response code and etag, may delete the local file depending on the uploader's cleanup mode, then
 * forwards to the delegate; onSessionStopped logs the failure details and forwards.
 */
package app.session5;

import java.io.File;
import java.util.HashMap;

public final class AuxUploadCallback implements ResultCallback2 {

    public final AuxiliaryFileUploader config;
    public final File file;
    public final S3Uploader session;
    public final ResultCallback2 delegate;

    public AuxUploadCallback(AuxiliaryFileUploader config, File file, S3Uploader session, ResultCallback2 delegate) {
        this.config = config;
        this.file = file;
        this.session = session;
        this.delegate = delegate;
    }

    @Override
    public final void onSessionStarted(SessionStartEvent sessionStartEvent) {
        // The template's placeholders are swapped in turn, giving "[SUCCESS] Auxiliary File
        // Upload: success".
        String message = "[#status#] #method#".replace("#method#", "Auxiliary File Upload: success")
                .replace("#status#", "SUCCESS");
        HashMap params = kotlin.collections.MapsKt.hashMapOf(new kotlin.Pair("file_name", file.getAbsolutePath()));
        params.put("response_code", "" + sessionStartEvent.responseCode);
        String etag = sessionStartEvent.etag;
        params.put("etag", etag != null ? etag : "");
        RecordingUtils.logInfo(message, params);
        // the configured mode decides whether the local file is removed after a successful upload
        int ordinal = session.settings.cleanupMode.ordinal();
        // Only the third and fourth mode constants, by declaration order, delete the file.
        if (ordinal == 2 || ordinal == 3) {
            file.delete();
        }
        // The delegate is called last, after logging and any deletion.
        delegate.onSessionStarted(sessionStartEvent);
    }

    @Override
    public final void onSessionStopped(UploadFailure uploadFailure) {
        String message = "[#status#] #method#".replace("#method#", "Auxiliary File Upload: failed")
                .replace("#status#", "FAIL");
        HashMap params = kotlin.collections.MapsKt.hashMapOf(new kotlin.Pair("file_name", file.getAbsolutePath()));
        Integer responseCode = uploadFailure.getResponseCode();
        // A missing response code is logged as -1.
        params.put("response_code", "" + (responseCode != null ? responseCode.intValue() : -1));
        params.put("error", uploadFailure.getErrorMessage());
        params.put("retryable", String.valueOf(uploadFailure.isRetryable()));
        RecordingUtils.logError(message, params);
        delegate.onSessionStopped(uploadFailure);
    }
}
