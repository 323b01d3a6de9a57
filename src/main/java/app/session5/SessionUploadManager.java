/*
 * Keeps session folders on disk in step with the SessionStore during uploads. buildSessionInfo
 * turns a session file into file info, applyUploadResult feeds such info back into the session and
 * store, cleanFolder and removeIfStale drop folders or records holding nothing left to upload, and
 * completeSession removes a finished session from the store's primary map, then its files and
 * record. Several removal paths call retryUpload, which lowers the stored offline-session count
 * for sessions without metadata, and a debug log file is kept whenever DebugLogGate reports debug
 * logging enabled.
 */
package app.session5;

import android.content.Context;

import storage.SessionStore;
import util.FileUtils;
import app.ui.StringLogMessage;
import app.ui.VideoFileLogMessage;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionUploadManager {

    public final SessionStore store;

    public SessionUploadManager(SessionStore store) {
        this.store = store;
    }

    public SessionUploadManager(SessionStore store, DebugLogGate gate) {
        this.store = store;
    }

    // session type detection 

    public static androidx.media3.exoplayer.m1_2 buildSessionInfo(File file) {
        // kind starts at 3 and becomes 2 only for an existing file with non-empty text, which is
        // kept as metadata.
        String name = file.getName();
        String metadata = null;
        int kind = 3;

        if (file.exists()) {
            String contents = FileUtils.readText(file);
            if (contents != null && !contents.isEmpty()) {
                metadata = contents;
                kind = 2;
            }
        }

        // An empty name forces kind 3 even when metadata was read, so both can be set at once.
        if (name == null || name.isEmpty()) {
            kind = 3;
        }

        return new androidx.media3.exoplayer.m1_2(name, metadata, kind, file);
    }

    //  lifecycle helpers 

    public static void retryUpload(String context, SessionRecord session) {
        // Only non-null sessions without metadata (offline sessions) lower the offline-session count.
        if (session == null || session.hasMetadata()) return;

        // Without an application context the count cannot be reached, so this only logs.
        Context appContext = FileUtils.getAppContext();
        if (appContext == null) {
            Verbose.debugW(new StringLogMessage(context, 16), Verbose.LogTag.SESSION_UPLOAD);
            return;
        }

        // A failure is logged and swallowed, so callers go on deleting.
        try {
            new CancelMappingStore(new KeyValueCache(appContext)).decrementOfflineCount();
        } catch (Exception e) {
            Verbose.debugW(new StringLogMessage(context, 17), Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    //  upload result 

    public void applyUploadResult(androidx.media3.exoplayer.m1_2 fileInfo, SessionRecord session) {
        File file = (File) fileInfo.d;
        session.loadMetadata(file);

        String newMetadata = (String) fileInfo.c;
        // Compared after loadMetadata has refreshed the session from the file; the folder is
        // registered again only for non-empty, changed metadata.
        if (newMetadata != null && !newMetadata.isEmpty() && !newMetadata.equals(session.metadata)) {
            store.registerSessionFolder(file, session.sessionId, newMetadata);
        }

        // Field a equal to 2 releases the session's folder in the store.
        if (fileInfo.a == 2) {
            SessionStore.releaseFolder(file);
        }
    }

    //  cleanup 

    public void cleanFolder(File directory, String sessionId) {
        if (!directory.exists()) return;

        File[] files = directory.listFiles();
        // listFiles returns null for a non-directory or an I/O error, which is treated like an
        // empty folder: the folder and its record are deleted.
        if (files == null || files.length == 0) {
            retryUpload("[EMPTY-FOLDER]", store.getSession(sessionId));
            FileUtils.deleteRecursively(directory);
            store.deleteSession(sessionId);
            Verbose.debugD(new StringLogMessage(sessionId, 15), Verbose.LogTag.SESSION_UPLOAD);
            return;
        }

        boolean debugLogEnabled = DebugLogGate.isDebugLogEnabled();

        // With debug logging on, a debug log keeps the whole folder; otherwise the log is deleted
        // and the scan continues.
        for (File child : files) {
            if ("UXCamDebugLog.log".equals(child.getName())) {
                if (debugLogEnabled) return;
                child.delete();
            }
        }

        // Any data file or video file keeps the folder; only a folder holding neither is deleted
        // below.
        for (File child : files) {
            String name = child.getName();
            if (name.startsWith("data") || FileUtils.isVideoFileName(name)) return;
        }

        FileUtils.deleteRecursively(directory);
        store.deleteSession(sessionId);
        Verbose.debugD(new StringLogMessage(sessionId, 14), Verbose.LogTag.SESSION_UPLOAD);
    }

    public void completeSession(SessionRecord session) {
        // Runs only for a locked session that is either not retryable or finalized, e.g. locked,
        // retryable and not finalized returns here.
        if (!session.locked || (session.retryable && !session.finalized)) return;

        // ConcurrentHashMap.remove is atomic, so only the caller that removes the entry goes on to
        // complete the session.
        SessionRecord removed = (SessionRecord) ((ConcurrentHashMap) store.primary).remove(session.sessionId);
        if (removed == null) {
            Verbose.debugD(new StringLogMessage(session.sessionId, 13), Verbose.LogTag.SESSION_UPLOAD);
            return;
        }

        // Marks COMPLETED and releases the folder before the files and then the record are
        // deleted.
        store.setSessionMetadata(session.sessionId, UploadStatus.COMPLETED);
        SessionStore.releaseFolder(session.sourceFile);
        cleanupSession(session);
        store.deleteSession(session.sessionId);
        Verbose.debugI(new SessionLogMessage(session.sessionId, 0L, session, 1), Verbose.LogTag.SESSION_UPLOAD);
    }

    public void cleanupSession(SessionRecord session) {
        retryUpload("[SESSION-CLEANUP]", session);

        File source = session.sourceFile;
        if (source != null && source.exists()) {
            File debugLog = new File(source, "UXCamDebugLog.log");
            // With debug logging on, every other entry is deleted and the folder and its log stay.
            if (debugLog.exists() && DebugLogGate.isDebugLogEnabled()) {
                File[] contents = source.listFiles();
                if (contents != null) {
                    for (File f : contents) {
                        if (!f.equals(debugLog)) FileUtils.deleteRecursively(f);
                    }
                }
                Verbose.debugD(new VideoFileLogMessage(source, 8), Verbose.LogTag.SESSION_UPLOAD);
                return;
            }
            FileUtils.deleteRecursively(source);
            Verbose.debugD(new VideoFileLogMessage(source, 9), Verbose.LogTag.SESSION_UPLOAD);
            return;
        }

        // The separate data and video files are deleted only when there is no existing source
        // folder, since that branch returns above.
        File dataFile = session.dataFile;
        if (dataFile != null && dataFile.exists()) {
            if (dataFile.delete()) {
                Verbose.debugD(new VideoFileLogMessage(dataFile, 10), Verbose.LogTag.SESSION_UPLOAD);
            }
        }

        File videoFile = session.videoFile;
        if (videoFile != null && videoFile.exists()) {
            if (videoFile.delete()) {
                Verbose.debugD(new VideoFileLogMessage(videoFile, 10), Verbose.LogTag.SESSION_UPLOAD);
            }
        }
    }

    public boolean removeIfStale(SessionRecord session) {
        File dataFile = session.dataFile;
        boolean foundData = dataFile != null && dataFile.exists();

        File videoFile = session.videoFile;
        boolean foundVideo = videoFile != null && videoFile.exists();

        boolean foundDebugLog = false;
        boolean debugLogEnabled = DebugLogGate.isDebugLogEnabled();

        File source = session.sourceFile;
        if (source != null && source.exists()) {
            File[] files = source.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    // The folder scan can find data or video files that the record's own fields
                    // miss.
                    if (!foundData && name.startsWith("data") && f.exists()) foundData = true;
                    if (!foundVideo && FileUtils.isVideoFileName(name) && f.exists()) foundVideo = true;
                    if (!foundDebugLog && debugLogEnabled && "UXCamDebugLog.log".equals(name)) foundDebugLog = true;
                    // With debug logging off foundDebugLog stays false, so the loop reads every
                    // entry.
                    if (foundData && foundVideo && foundDebugLog) break;
                }
            }
        }

        if (foundData || foundVideo || foundDebugLog) return false;

        String rootPath = RecordingPaths.getStorageRoot();
        // Files and record are removed only for sessions outside the current storage root, yet
        // true is returned either way.
        if (!RecordingPaths.isSessionInRoot(session.sessionId, rootPath)) {
            cleanupSession(session);
            store.deleteSession(session.sessionId);
        }
        return true;
    }
}
