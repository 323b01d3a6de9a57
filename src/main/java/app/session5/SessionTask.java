/*
 * Runnable that performs one maintenance job on a RecordingServiceHolder, chosen by kind: resume
 * then flush, purge stored sessions, plain resume, reverify offline sessions then flush, or reset
 * interrupted uploads to READY. Any kind other than 0 to 3 takes the reset path.
 */
package app.session5;

import com.uxcam.screenaction.log.Verbose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import storage.SessionStore;

public final class SessionTask implements Runnable {
    public final int kind;
    public final RecordingServiceHolder owner;

    public SessionTask(RecordingServiceHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public void run() {
        switch (this.kind) {
            case 0 -> {
                RecordingServiceHolder holder = this.owner;
                holder.sessionManager.resume();
                holder.flushPending();
                return;
            }
            case 1 -> {
                androidx.appcompat.widget.r3_2 executor = this.owner.executor;
                try {
                    ((SessionUploader3) executor.b).recoverOrphanedSessions();
                    ArrayList list = ((SessionUploader3) executor.b).collectUploadableSessions();
                    String currentId = AppComponents.currentSessionId();
                    // The current session id is read once; records matching it (per
                    // AppComponents.areEqual) are skipped, so the running session is neither
                    // cleaned up nor deleted.
                    for (SessionRecord record : (ArrayList<SessionRecord>) list) {
                        if (AppComponents.areEqual(record.sessionId, currentId)) {
                            continue;
                        }
                        // For each remaining record, its id is loaded from file first, then the
                        // record is cleaned up and finally removed from the store.
                        SessionStore.loadSessionIdFromFile(record);
                        ((SessionUploadManager) executor.d).cleanupSession(record);
                        ((SessionStore) executor.a_5).deleteSession(record.sessionId);
                    }
                } catch (Exception e) {
                    // Any exception ends the whole pass, leaving later records untouched, and is
                    // only logged.
                    Verbose.debugE(new ErrorLogAction(2, e), Verbose.LogTag.SESSION_UPLOAD);
                }
                return;
            }
            case 2 -> {
                this.owner.sessionManager.resume();
                return;
            }
            case 3 -> {
                this.owner.reverifyOfflineSessions();
                this.owner.flushPending();
                return;
            }
            default -> {
                // Puts scheduled or in-progress uploads back to READY
                RecordingServiceHolder holder = this.owner;
                SessionStore store = holder.store;
                // The values come from a ConcurrentHashMap, whose iterator tolerates concurrent
                // changes without throwing; null entries are skipped.
                Iterator iterator = ((ConcurrentHashMap) store.primary).values().iterator();
                while (iterator.hasNext()) {
                    SessionRecord record = (SessionRecord) iterator.next();
                    if (record == null) {
                        continue;
                    }
                    UploadStatus state = record.state;
                    if (state != UploadStatus.SCHEDULED && state != UploadStatus.IN_PROGRESS) {
                        continue;
                    }
                    // Updates the in-memory state and persists the READY status, then rewrites
                    // that record's upload manifest.
                    UploadStatus ready = record.state = UploadStatus.READY;
                    SessionHelper.setUploadStatus(record.sessionId, ready);
                    SessionHelper.writeUploadManifest(record);
                }
                // Pending uploads carry a string status, so they are matched by name; only their
                // persisted status changes and no manifest is written for them.
                for (SessionRecord2 upload : (List<SessionRecord2>) store.getPendingUploads()) {
                    if (upload == null) {
                        continue;
                    }
                    String status = upload.status;
                    if (!"SCHEDULED".equals(status) && !"IN_PROGRESS".equals(status)) {
                        continue;
                    }
                    SessionHelper.setUploadStatus(upload.localSessionId, UploadStatus.READY);
                }
                // Resume runs only after both reset passes have finished.
                holder.sessionManager.resume();
                return;
            }
        }
    }
}
