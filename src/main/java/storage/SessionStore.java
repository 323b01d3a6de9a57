package storage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.session5.SessionHelper;
import app.session5.SessionRecord;
import app.session5.SessionRecord2;
import app.session5.UploadStatus;
import app.session5.UsidFileFilter;
import util.FileUtils;

/**
 * The session record store: upload records in memory by local session id, each persisted as the
 * upload_manifest.json of its session folder; a legacy <backendId>.usid file in the folder carries
 * the backend session id.
 */
public class SessionStore {
    public final ConcurrentHashMap<String, SessionRecord> primary = new ConcurrentHashMap<>();

    public SessionRecord getSession(String sessionId) {
        return sessionId == null ? null : primary.get(sessionId);
    }

    public SessionRecord findSession(String sessionId) {
        return getSession(sessionId);
    }

    public SessionRecord find(String sessionId) {
        return getSession(sessionId);
    }

    public SessionRecord getOrCreateSession(String sessionId) {
        return primary.computeIfAbsent(sessionId, id -> new SessionRecord(System.currentTimeMillis(), id));
    }

    public SessionRecord getOrCreate(String sessionId) {
        return getOrCreateSession(sessionId);
    }

    public void deleteSession(String sessionId) {
        if (sessionId != null) primary.remove(sessionId);
    }

    public void remove(String sessionId) {
        deleteSession(sessionId);
    }

    /** Records the session's video file and whether it is encrypted, then persists the record. */
    public void setSessionFile(String sessionId, File videoFile, boolean encrypted) {
        SessionRecord record = getOrCreateSession(sessionId);
        record.failed = true;
        record.videoFile = videoFile;
        if (videoFile.getParentFile() != null) record.sourceFile = videoFile.getParentFile();
        record.paused = encrypted;
        record.bytesUploaded = 0L;
        loadSessionIdFromFile(record);
        SessionHelper.writeUploadManifest(record);
    }

    public void updateSecondaryFile(String sessionId, File file, boolean active) {
        setSessionFile(sessionId, file, active);
    }

    /** Creates the record of a session folder found on disk and persists it. */
    public void storeSessionFile(File folder, long createdAt, String sessionId) {
        SessionRecord record = new SessionRecord(createdAt, sessionId);
        record.sourceFile = folder;
        loadSessionIdFromFile(record);
        primary.put(sessionId, record);
        SessionHelper.writeUploadManifest(record);
    }

    /** The persisted manifests of all session folders under the sessions root. */
    public List<SessionRecord2> getPendingUploads() {
        ArrayList<SessionRecord2> uploads = new ArrayList<>();
        String root = FileUtils.getSessionsRoot(false);
        File[] folders = root == null ? null : new File(root).listFiles(File::isDirectory);
        if (folders == null) return uploads;
        for (File folder : folders) {
            SessionRecord2 manifest = SessionHelper.readManifest(new File(folder, "upload_manifest.json"));
            if (manifest != null && manifest.localSessionId != null) uploads.add(manifest);
        }
        return uploads;
    }

    /** The in-memory record of a persisted manifest, created and filled from it. */
    public SessionRecord restoreSession(SessionRecord2 manifest) {
        if (manifest.localSessionId == null) return null;
        SessionRecord record = getOrCreateSession(manifest.localSessionId);
        manifest.applyTo(record);
        return record;
    }

    public void setSessionMetadata(String sessionId, UploadStatus status) {
        SessionRecord record = getSession(sessionId);
        if (record != null) record.state = status;
        SessionHelper.setUploadStatus(sessionId, status);
    }

    /** Keeps the backend session id of a session folder, in the record and as a .usid file. */
    public void registerSessionFolder(File folder, String sessionId, String backendId) {
        SessionRecord record = getOrCreateSession(sessionId);
        record.metadata = backendId;
        File dir = folder.isDirectory() ? folder : folder.getParentFile();
        if (dir != null) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, backendId + ".usid"))) {
                out.write(backendId.getBytes("UTF-8"));
            } catch (Exception ignored) {
                // The manifest below still keeps the id
            }
        }
        SessionHelper.writeUploadManifest(record);
    }

    /** Marks the session's manifest as cancelled with the reason code. */
    public void markCancelled(int reason, String sessionId) {
        File file = SessionHelper.getManifestFile(sessionId);
        SessionRecord2 manifest = SessionHelper.readManifest(file);
        if (manifest == null) return;
        manifest.cancelled = true;
        manifest.cancelReason = reason;
        manifest.lastUpdated = System.currentTimeMillis();
        SessionHelper.saveManifest(file, manifest);
    }

    /** Reads the backend session id from the folder's .usid file when the record has none. */
    public static void loadSessionIdFromFile(SessionRecord record) {
        if (record.hasMetadata() || record.sourceFile == null) return;
        File[] usid = record.sourceFile.listFiles(new UsidFileFilter());
        if (usid == null || usid.length == 0) return;
        String content = FileUtils.readTextOrNull(usid[0]);
        record.metadata = content != null && !content.isEmpty() ? content.trim() : FileUtils.stripExtension(usid[0].getName());
    }

    /** Deletes the legacy .usid files of a session folder, once its id is in the manifest. */
    public static void deleteUsidFiles(File folder) {
        File[] usid = folder == null ? null : folder.listFiles(new UsidFileFilter());
        if (usid == null) return;
        for (File f : usid) f.delete();
    }

    /** Releases a legacy session folder or .usid file: its .usid markers are deleted. */
    public static void releaseFolder(File file) {
        if (file == null) return;
        if (file.isDirectory()) deleteUsidFiles(file);
        else if (file.getName().endsWith(".usid")) file.delete();
    }
}
