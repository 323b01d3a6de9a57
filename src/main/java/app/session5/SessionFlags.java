/*
 * Groups a session's status flags, id, metadata and retry count in volatile fields. Each single
 * read or write is seen at once by other threads, but a compound update such as retryCount++ is
 * still not atomic. Getters exist only for finished, cancelled, encrypted and sessionId.
 */
package app.session5;

import org.json.JSONObject;

public final class SessionFlags {
    public volatile boolean paused;
    public volatile boolean finished;
    public volatile boolean cancelled;
    public volatile boolean encrypted;
    public volatile boolean uploadStarted;
    public volatile String sessionId;
    public volatile JSONObject metadata;
    public volatile int retryCount;
    public volatile boolean dirty;

    public final boolean getFinished() {
        return this.finished;
    }

    public final boolean getCancelled() {
        return this.cancelled;
    }

    public final boolean getEncrypted() {
        return this.encrypted;
    }

    public final String getSessionId() {
        return this.sessionId;
    }
}
