/*
 * Receives the ScreenVideoController produced while starting the service and starts screen
 * recording with the handler's session context. A missing controller, or an exception while
 * starting, is logged as an error with its site and reason and then passed to the handler's
 * handleStartError. The same class also serves as a log message describing the session's local and
 * backend IDs.
 */
package app.ui;

import com.uxcam.screenaction.log.LogMessage;
import com.uxcam.screenaction.log.Verbose;

import java.util.HashMap;

import app.session5.RecordingUtils;
import app.session5.ResultCallback3;
import app.session5.ScreenVideoController;
import app.util.MediaWrapper;

public final class VideoStartCallback implements LogMessage, ResultCallback3 {
    public final ResultListener handler;

    public VideoStartCallback(ResultListener serviceHandler) {
        this.handler = serviceHandler;
    }

    @Override
    public void onResult(ScreenVideoController screenVideoController) {
        ResultListener serviceHandler = this.handler;
        // A null controller means the controller could not be created; this is logged under the
        // controllerInit site and reported to the handler as an IllegalStateException.
        if (screenVideoController == null) {
            HashMap hashMap = new HashMap();
            // The placeholder substitution yields the event label "[ Exception ]".
            String replace = "[ #event# ]".replace("#event#", "Exception");
            hashMap.put("site_of_error", "ServiceHandler::doStartUxcamServiceInternal()::controllerInit");
            hashMap.put("reason", "ScreenVideoController unavailable");
            RecordingUtils.logError(replace, hashMap);
            serviceHandler.handleStartError(new IllegalStateException("ScreenVideoController unavailable"));
            return;
        }
        try {
            // A fresh instance wrapping the same handler is passed as the log message, so its
            // build method reads the handler's current session IDs.
            Verbose.debugD(new VideoStartCallback(serviceHandler), Verbose.LogTag.SCREEN_RECORDING);
            screenVideoController.startRecording(serviceHandler.sessionContext, new MediaWrapper(serviceHandler, 4));
        } catch (Exception e) {
            HashMap hashMap2 = new HashMap();
            String replace2 = "[ #event# ]".replace("#event#", "Exception");
            hashMap2.put("site_of_error", "ServiceHandler::doStartUxcamServiceInternal()::controllerStart");
            hashMap2.put("reason", e.getMessage());
            RecordingUtils.logError(replace2, hashMap2);
            serviceHandler.handleStartError(e);
        }
    }

    @Override
    public String build() {
        // Reads both IDs from the handler's session context each time build runs, e.g.
        // "local=<local id>, backend=<backend id>".
        StringBuilder sb = new StringBuilder("[VIDEO_START_CONTEXT] Starting video with SessionContext: local=");
        ResultListener serviceHandler = this.handler;
        sb.append(serviceHandler.sessionContext.getLocalSessionId());
        sb.append(", backend=");
        sb.append(serviceHandler.sessionContext.getBackendSessionId());
        return sb.toString();
    }
}
