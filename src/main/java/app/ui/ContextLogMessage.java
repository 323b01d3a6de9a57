/*
 * Pairs a SessionContext with a kind number so that a session-start log line can be built when it
 * is asked for. The constructor only stores both values. build reads the context's ids and offline
 * flag at call time, not when the message is created. The kind picks one of three fixed prefixes.
 */
package app.ui;

import com.uxcam.screenaction.log.LogMessage;

import app.session5.SessionContext;

public final class ContextLogMessage implements LogMessage {
    /**
     * Read only in build, so a null context fails there and not in the constructor.
     */
    public final SessionContext context;
    public final int kind;

    public ContextLogMessage(SessionContext sessionContext, int i) {
        this.kind = i;
        this.context = sessionContext;
    }

    @Override
    public final String build() {
        // Kind 0 shows only the local id and kind 1 only the backend id. Any other kind shows both, plus
        // the offline flag.
        switch (kind) {
            case 0:
                return "[SERVICE_START_CONTEXT] Created offline session state in orchestrator: " + this.context.getLocalSessionId();
            case 1:
                return "[SERVICE_START_CONTEXT] Online session - backend ID will be saved on completion: " + this.context.getBackendSessionId();
            default: {
                SessionContext ctx = this.context;
                return "[VIDEO_START_CONTEXT] Starting with context: local=" + ctx.getLocalSessionId() + ", backend=" + ctx.getBackendSessionId() + ", offline=" + ctx.isOffline();
            }
        }
    }
}
