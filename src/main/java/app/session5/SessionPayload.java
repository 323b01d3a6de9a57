/*
 * Upload request holder with a JSON payload, a priority, two flags and a max count, plus a
 * volatile isFinished flag that starts false and stays writable afterwards.
 */
package app.session5;

import org.json.JSONObject;

public final class SessionPayload {
    public final JSONObject payload;
    public final int priority;
    public final boolean dryRun;
    public final boolean allowRetry;
    public final int maxCount;
    public volatile boolean isFinished;

    /**
     * Each set mask bit swaps its argument for a default: 1 gives an empty JSONObject, 2 gives
     * priority 0, 4 gives dryRun false, 8 gives allowRetry true and 16 gives maxCount 0. Example:
     * mask 31 ignores every argument.
     */
    public SessionPayload(JSONObject payload, int priority, boolean dryRun, boolean allowRetry, int maxCount, int mask) {
        if ((mask & 1) != 0) {
            payload = new JSONObject();
        }
        if ((mask & 2) != 0) {
            priority = 0;
        }
        if ((mask & 4) != 0) {
            dryRun = false;
        }
        if ((mask & 8) != 0) {
            allowRetry = true;
        }
        if ((mask & 16) != 0) {
            maxCount = 0;
        }
        this.payload = payload;
        this.priority = priority;
        this.dryRun = dryRun;
        this.allowRetry = allowRetry;
        this.maxCount = maxCount;
        this.isFinished = false;
    }

    /** On mobile data only the text files upload. */
    public boolean getTextFilesOnly() {
        return dryRun;
    }

    /** The monthly mobile-data limit (priority, in MB) applies. */
    public boolean getLimitEnabled() {
        return allowRetry;
    }
}
