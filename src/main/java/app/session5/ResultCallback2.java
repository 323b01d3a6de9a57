package app.session5;

/** Hears the outcome of one file upload. */
public interface ResultCallback2 {
    void onSessionStarted(SessionStartEvent sessionStartEvent);

    void onSessionStopped(UploadFailure uploadFailure);
}
