/*
 * Finds sessions left on disk, registers untracked session folders in the session store, repairs
 * each record's data and video files and queues the sessions for upload. resume runs the orphan
 * recovery pass and then the collection pass. Both passes first wait on the post-processing
 * executor and add untracked folders to the pending list. Recovery can move the crash-recovered
 * video into its session's record, encrypt loose MP4 videos, and drop cancelled, stale or
 * legacy-held sessions before the remaining sessions go to the cleaner. The legacy store is
 * fetched lazily and cached.
 */
package app.session5

import android.content.Context
import androidx.media3.exoplayer.m1_2
import com.uxcam.screenaction.log.Verbose
import logging.TaggedLogMessage
import app.ui.StringLogMessage
import app.ui.VideoFileLogMessage
import util.FileUtils as Closer
import storage.SessionStore
import util.FileUtils
import java.io.File

/**
 * Session upload: restores sessions left on disk, repairs their file records and
 * hands them to the upload pipeline, including the video of a session that was
 * being recorded when the process died.
 */
class SessionUploader3(val sessionDb: SessionStore, val sessionPruner: SessionUploadManager, val cleaner: SessionCleaner, val manifestBinder: SessionUploadManager, val reverifier: SessionTask) {

    /**
     * Cached after the first successful lookup; volatile so a value cached on one thread is seen
     * by calls on other threads.
     */
    @Volatile
    private var legacyStore: KeyValueCache? = null

    /** Drops a session's pending upload: its files are deleted. */
    fun cancel(session: SessionRecord) = sessionPruner.cleanupSession(session)

    /**
     * Returns the cached store if there is one. Otherwise it asks the service container. A
     * throwing lookup leaves the field null, so the next call tries again.
     */
    fun getLegacyStore(): KeyValueCache? {
        legacyStore?.let { return it }
        try {
            legacyStore = ServiceContainer.instanceHolder.getInstance().getEventRelay()
        } catch (e: Exception) {
            // Left unset when the store can't be reached
        }
        return legacyStore
    }

    /** Puts the session back on the upload queue, which sends it. */
    fun uploadSession(session: SessionRecord) = cleaner.enqueue(session)

    /**
     * Recovers what a crash left on disk, then puts every session left waiting there (not the one recording) back on the
     * upload queue; sessions recorded offline are verified again first, for their backend id.
     */
    fun resume() {
        // Recovery runs first so that collection sees records that already have the recovered
        // video, encrypted zips and repaired files, and no longer includes cancelled or stale
        // sessions.
        recoverOrphanedSessions()
        val sessions = collectUploadableSessions()
        // The reverifier runs once for the whole batch, however many sessions lack metadata, and
        // it runs before any session is enqueued.
        if (sessions.any { !it.hasMetadata() }) reverifier.run()
        sessions.forEach { uploadSession(it) }
    }

    // region: Recovered session upload

    /**
     * Moves the recovered video of the session that was recording before a crash
     * into the session's upload record, converting and encrypting it as needed.
     */
    fun uploadRecoveredSession(appContext: Context, state: VideoRecoveryState, session: SessionRecord) {
        // Every exit before the final store update leaves the session's record untouched.
        val recoveredSessionId = state.sessionId
        if (recoveredSessionId.isEmpty()) {
            Verbose.debugE(PipelineLogMessage(24), Verbose.LogTag.SESSION_UPLOAD)
            return
        }

        // Callers only pass states whose video path is non-empty, so the path is present here.
        val videoFile = File(state.videoPath!!)
        if (!videoFile.exists() || videoFile.length() == 0L) {
            Verbose.debugW(CrashRecoveryLogMessage(state, 0), Verbose.LogTag.SESSION_UPLOAD)
            return
        }

        // The video must sit in the folder named after the recovered session. A file with no
        // parent folder is let through.
        val parentFile = videoFile.parentFile
        val videoSessionId = parentFile?.name
        if (videoSessionId != null && videoSessionId != recoveredSessionId) {
            Verbose.debugE(TaggedLogMessage(state, 17, videoSessionId), Verbose.LogTag.SESSION_UPLOAD)
            return
        }

        // Video types: 1 = raw H.264, 2 = MP4, 3 = zip; 0 is treated as MP4
        val vtInt = if (state.videoType == 0) 2 else state.videoType

        // The block yields FolderState(valid, file, encrypted). Each return@run ends the
        // conversion early with that result, and an invalid result stops the method before the
        // store is touched.
        val result = run {
            var filePath = videoFile
            var encrypted = vtInt == 3

            // Raw video is remuxed into video.mp4 beside it. On success the raw file is deleted
            // and the recovery state is saved again for the new file with type 2, so a later run
            // sees the MP4. On failure the recovery prefs are cleared and nothing is recorded.
            if (vtInt == 1) {
                val remuxedFile = RecordingUtils.remuxToMp4(filePath, filePath.parentFile?.let { File(it, "video.mp4") })
                if (remuxedFile != null && remuxedFile.exists()) {
                    filePath = filePath.delete().let { remuxedFile }
                    RecordingUtils.saveRecoveryState(appContext, recoveredSessionId, filePath, false, 2)
                    encrypted = false
                } else {
                    Verbose.debugW(CrashRecoveryLogMessage(state, 2), Verbose.LogTag.SESSION_UPLOAD)
                    RecordingUtils.clearCrashRecoveryPrefs(appContext)
                    return@run FolderState(false, null, false)
                }
            }

            // An unfinished encoding is redone. The encryptor is prepared from the current file,
            // then both that file and the encryptor's input file are deleted. The result counts
            // only if a non-empty video.zip now exists in the same folder.
            if (!state.encodingCompleted) {
                val folderState = try {
                    val encryptor = video.ScreenEnvironment(filePath)
                    encryptor.prepare()
                    FileUtils.folderDelete(filePath)
                    FileUtils.folderDelete(encryptor.inputFile)
                    val outputZip = File(filePath.parentFile, "video.zip")
                    if (outputZip.exists() && outputZip.length() != 0L) {
                        Verbose.debugI(ReencryptLogMessage(outputZip, recoveredSessionId), Verbose.LogTag.SESSION_UPLOAD)
                        FolderState(true, outputZip, true)
                    } else {
                        Verbose.debugW(StringLogMessage(recoveredSessionId, 28), Verbose.LogTag.SESSION_UPLOAD)
                        FolderState(false, null, false)
                    }
                } catch (e: Exception) {
                    Verbose.debugE(TaggedLogMessage(e, 21, recoveredSessionId), Verbose.LogTag.SESSION_UPLOAD)
                    FolderState(false, null, false)
                } catch (e: OutOfMemoryError) {
                    Verbose.debugE(TaggedLogMessage(e, 21, recoveredSessionId), Verbose.LogTag.SESSION_UPLOAD)
                    FolderState(false, null, false)
                }
                if (!folderState.valid) {
                    return@run folderState
                }
                filePath = folderState.file!!
                encrypted = folderState.encrypted
            }

            // The file name wins over the tracked flag. For example, encrypted false with a file
            // named video.zip is logged and stored as encrypted.
            val actualEncrypted = filePath.name.endsWith(".zip")

            if (encrypted != actualEncrypted) {
                val message = "[CRASH-RECOVERY] BUG: isEncrypted=$encrypted but file is ${filePath.name} for session $recoveredSessionId. Trusting actual file on disk."
                Verbose.debugE(StringLogMessage(message, 9), Verbose.LogTag.SESSION_UPLOAD)
                encrypted = actualEncrypted
            }

            FolderState(true, filePath, encrypted)
        }

        if (!result.valid) return

        // The store gets the final file and its encryption flag under the session's id.
        sessionDb.setSessionFile(session.sessionId, result.file!!, result.encrypted)
        // A session with no source folder takes its metadata from the video's folder.
        if (session.sourceFile == null && parentFile != null) {
            session.loadMetadata(parentFile)
        }
        Verbose.debugI(TaggedLogMessage(state, 16, result), Verbose.LogTag.SESSION_UPLOAD)
    }

    // endregion

    // region: Session collection

    /**
     * A stopped session's video still queued for this process's post-processing is neither a crash leftover nor
     * ready: its hand-off is waited for before any session folder's video is read or encrypted here.
     */
    private fun awaitPostProcessing() {
        // Blocks until the executor behind the shared controller scope has run an empty task
        // submitted here. Nothing is waited for when the scope holds no result.
        ControllerScope.shared.result.get()?.let { (it.wrapper.target as java.util.concurrent.ExecutorService).submit {}.get() }
    }

    /**
     * Collect all sessions from the DB that are eligible for upload.
     */
    fun collectUploadableSessions(): ArrayList<SessionRecord> {
        awaitPostProcessing()
        val db = sessionDb
        val sessions = ArrayList<SessionRecord>()
        try {
            // importOrphanSessions appends entries for untracked session folders to this list, so
            // the loop below covers them too.
            val uploadsList = db.getPendingUploads()
            importOrphanSessions(uploadsList)
            for (entry in uploadsList) {
                // The reserved session id is never collected.
                if (AppComponents.matchesSessionId(entry.localSessionId, AppComponents.reservedName())) continue
                val session = db.restoreSession(entry)
                if (session != null) {
                    repairSessionFiles(session)
                    sessions.add(session)
                }
            }
            // Also check legacy .usid directories for actionable sessions
            val legacySessions = migrateLegacySessions()
            sessions.addAll(legacySessions)

            Verbose.debugD(SessionBatchLog(3, sessions), Verbose.LogTag.SESSION_UPLOAD)
        } catch (e: Exception) {
            Verbose.debugE(ErrorLogAction(20, e), Verbose.LogTag.SESSION_UPLOAD)
        }
        return sessions
    }

    /**
     * The folder's files come back as [data, video, zip], and a zip takes the video slot and marks
     * it encrypted. The first rule stops a record from waiting for a video that does not exist:
     * data but no video or zip, and a retryable, unfinished record whose video is missing. The
     * second rule fills in missing data. For example, data plus video.zip with neither on record
     * marks the record complete and retryable with that data, then records the zip as encrypted.
     */
    fun repairSessionFiles(session: SessionRecord) {
        val sessionDir = resolveSessionDir(session) ?: return
        val sf = Closer.getSessionFiles(sessionDir)
        val dataFile = sf[0]
        var videoFile = sf[1]
        val zip = sf[2]
        if (zip != null) videoFile = zip
        val isEnc = zip != null
        val id = session.sessionId
        if (dataFile != null && dataFile.length() > 0 && videoFile == null && session.retryable && !session.complete && !session.failed && util.FileHelper.isMissing(session.videoFile)) {
            sessionDb.getSession(id)?.let { it.retryable = false; it.bytesUploaded = 0; SessionHelper.writeUploadManifest(it) }
        }
        if (dataFile != null && dataFile.length() > 0 && util.FileHelper.isMissing(session.dataFile))
            sessionDb.getOrCreateSession(id).apply { complete = true; this.dataFile = dataFile; dataFile.parentFile?.let { sourceFile = it }; retryable = videoFile != null || session.retryable; bytesUploaded = 0; SessionStore.loadSessionIdFromFile(this); SessionHelper.writeUploadManifest(this) }
        if (videoFile != null && videoFile.length() > 0 && util.FileHelper.isMissing(session.videoFile))
            sessionDb.setSessionFile(id, videoFile, isEnc)
    }

    /**
     * An existing source folder is returned with no side effects. Otherwise the folder is looked
     * up under the sessions root by session id. When it is found, the stored record loads its
     * metadata from it, the folder's .usid files are deleted and the manifest is rewritten. The
     * result is null when the root is unavailable or the folder is absent.
     */
    fun resolveSessionDir(session: SessionRecord): File? {
        session.sourceFile?.takeIf { it.exists() }?.let { return it }
        val root = Closer.getSessionsRoot(true) ?: return null
        val sessionDir = File(root, session.sessionId)
        if (!sessionDir.exists()) return null
        sessionDb.getSession(session.sessionId)?.let { it.loadMetadata(sessionDir); SessionStore.deleteUsidFiles(sessionDir); SessionHelper.writeUploadManifest(it) }
        return sessionDir
    }

    /**
     * Traverse the sessions root directory and migrate legacy `.usid` session
     * directories that have no upload manifest yet into the current upload pipeline.
     *
     * Only directories that carry a backend session id are migrated.
     *
     * @return the [SessionRecord]s from newly migrated sessions that are actionable
     */
    fun migrateLegacySessions(): ArrayList<SessionRecord> {
        val db = sessionDb
        val sd = manifestBinder
        val migrated = ArrayList<SessionRecord>()
        try {
            val root = File(Closer.getSessionsRoot(true)!!)
            if (!root.exists()) return migrated
            val children = root.listFiles()
            if (children.isNullOrEmpty()) return migrated

            for (child in children) {
                if (!child.isDirectory) continue
                // Skip already-migrated directories
                if (File(child, "upload_manifest.json").exists()) continue

                val info = SessionUploadManager.buildSessionInfo(child)
                // Folders whose info has no c value, read here as the backend id, are skipped.
                val backendUID = info.c as String?
                if (backendUID.isNullOrEmpty()) continue

                val localUID = info.b as String
                var record = db.getSession(localUID)
                // A folder with no store record is registered under its local id, using the
                // folder's modification time.
                if (record == null) {
                    db.storeSessionFile(child, child.lastModified(), localUID)
                    record = db.getSession(localUID)
                }
                if (record == null) continue

                val sid = record.sessionId
                sd.applyUploadResult(info, record)
                repairSessionFiles(record)
                // Sessions with nothing left to upload are pruned here and left out of the
                // returned list.
                if (sessionPruner.removeIfStale(record)) {
                    val message = "[LEGACY] Pruned legacy .usid session with no uploadable artifacts: local=$sid"
                    Verbose.debugD(StringLogMessage(message, 9), Verbose.LogTag.SESSION_UPLOAD)
                } else {
                    migrated.add(record)
                    val message = "[LEGACY] Migrated .usid session: local=$sid backend=$backendUID"
                    Verbose.debugD(StringLogMessage(message, 9), Verbose.LogTag.SESSION_UPLOAD)
                }
            }

            if (migrated.isNotEmpty()) {
                Verbose.debugI(SessionBatchLog(2, migrated), Verbose.LogTag.SESSION_UPLOAD)
            }
        } catch (e: Exception) {
            Verbose.debugE(ErrorLogAction(19, e), Verbose.LogTag.SESSION_UPLOAD)
        }
        return migrated
    }

    /**
     * Registers session folders that the pending list does not yet track, and appends their
     * entries to the caller's list in place.
     */
    fun importOrphanSessions(uploadsList: MutableList<SessionRecord2>) {
        val sd = manifestBinder
        try {
            val trackedIds = HashSet<String>()
            for (entry in uploadsList) {
                val localUID = entry.localSessionId
                if (localUID != null) trackedIds.add(localUID)
            }

            val sessionRoot = File(Closer.getSessionsRoot(true)!!)
            if (!sessionRoot.exists()) return
            val childDirs = sessionRoot.listFiles(DirectoryFilter(0))
            if (childDirs.isNullOrEmpty()) return

            val reservedId = AppComponents.reservedName()
            for (dir in childDirs) {
                // Preserved folders are never imported or cleaned here.
                if (File(dir, ".preserved").exists()) continue
                val dirName = dir.name
                if (AppComponents.matchesSessionId(dirName, reservedId)) continue

                val entries = dir.listFiles()
                var info: m1_2? = null
                // A folder counts as uploadable only when it holds a file whose name starts with
                // "data" or is a data-file name. When debug logging is on, the debug log file also
                // counts.
                if (!entries.isNullOrEmpty()) {
                    val debugLogEnabled = DebugLogGate.isDebugLogEnabled()
                    for (child in entries) {
                        val name = child.name
                        if (name.startsWith("data") || Closer.isDataFileName(name) || debugLogEnabled && "UXCamDebugLog.log" == name) {
                            info = SessionUploadManager.buildSessionInfo(dir)
                            break
                        }
                    }
                }

                // Folders with nothing uploadable are cleaned instead of being imported.
                if (info == null) {
                    // Nothing left in the folder that could be uploaded
                    sessionPruner.cleanFolder(dir, dirName)
                    continue
                }

                val localUID = info.b as String
                // This skips ids already on the list or added earlier in this loop, and the
                // reserved id.
                if (localUID in trackedIds || AppComponents.matchesSessionId(localUID, reservedId)) continue

                // Sessions still held in the legacy map are dropped together with their files.
                val legacy = getLegacyStore()
                // A session still in the legacy map loses its folder and its store record. The map
                // is saved only when an entry was actually removed.
                if (legacy != null && legacy.sessionMap().containsKey(localUID)) {
                    Verbose.debugD(StringLogMessage(localUID, 21), Verbose.LogTag.SESSION_UPLOAD)
                    FileUtils.folderDelete(dir)
                    sessionDb.deleteSession(localUID)
                    val map = legacy.sessionMap()
                    if (map.remove(localUID) != null) legacy.saveSessionMap(map)
                    continue
                }

                // Registration may still leave no record, and that folder is then logged and
                // skipped.
                if (sessionDb.getSession(localUID) == null) {
                    sessionDb.storeSessionFile(dir, dir.lastModified(), localUID)
                }
                val record = sessionDb.getSession(localUID)
                if (record == null) {
                    Verbose.debugW(StringLogMessage(localUID, 22), Verbose.LogTag.SESSION_UPLOAD)
                    continue
                }
                sd.applyUploadResult(info, record)
                SessionStore.loadSessionIdFromFile(record)
                // Adding the id to trackedIds keeps a second folder with the same local id from
                // being appended again.
                uploadsList.add(SessionRecord2.fromSessionData(record))
                trackedIds.add(localUID)
                Verbose.debugD(StringLogMessage(localUID, 23), Verbose.LogTag.SESSION_UPLOAD)
            }
        } catch (e: Exception) {
            Verbose.debugE(ErrorLogAction(21, e), Verbose.LogTag.SESSION_UPLOAD)
        }
    }

    // endregion

    // region: Orphan recovery

    fun recoverOrphanedSessions() {
        // Recovery state is read from the crash-recovery preferences. When the app context or a
        // stored session id is missing, or reading fails, there is no state.
        awaitPostProcessing()
        val appContext = FileUtils.getAppContext()
        val recoveryState: VideoRecoveryState? = if (appContext == null) {
            null
        } else {
            try {
                val prefs = appContext.getSharedPreferences("uxcam_video_crash_recovery", 0)
                val sessionId = prefs.getString("session_id", null)
                if (sessionId == null) {
                    null
                } else {
                    val videoPath = prefs.getString("video_path", null)
                    val typeName = prefs.getString("video_type", null)
                    // Stored type names: 1 = raw H.264, 2 = MP4, 3 = zip; MP4 when missing or unknown
                    var videoType = 2
                    if (typeName != null) {
                        for (type in AppComponents.videoTypes.copyOf(3)) {
                            val extension = when (type) {
                                1 -> "raw_h264"
                                2 -> "mp4"
                                3 -> "zip"
                                else -> throw NullPointerException()
                            }
                            if (extension.equals(typeName, ignoreCase = true)) {
                                videoType = type
                                break
                            }
                        }
                    }
                    val encodingStarted = prefs.getBoolean("encoding_started", false)
                    val encodingCompleted = prefs.getBoolean("encoding_completed", false)
                    val timestamp = prefs.getLong("timestamp", 0L)
                    VideoRecoveryState(sessionId, videoPath, videoType, encodingStarted, encodingCompleted, timestamp)
                }
            } catch (e: Exception) {
                Verbose.debugE(ErrorLogAction(25, e), Verbose.LogTag.SCREEN_RECORDING)
                null
            }
        }

        // A recovered video is treated as orphaned only when it has a path and its session is not
        // the live one. For example, a stored id A with live session B is recovered, while a live
        // session A keeps recording and its prefs are left alone.
        val orphanedState = if (recoveryState == null || recoveryState.videoPath.isNullOrEmpty()) {
            null
        } else {
            val currentSessionId = SessionLifecycleManager.instance?.let { it.state.value.sessionId() }
            if (currentSessionId != recoveryState.sessionId) {
                Verbose.debugI(CrashRecoveryLogMessage(recoveryState, 1), Verbose.LogTag.SESSION_UPLOAD)
                recoveryState
            } else {
                Verbose.debugD(StringLogMessage(currentSessionId, 19), Verbose.LogTag.SESSION_UPLOAD)
                null
            }
        }

        // Makes sure the recovered video is applied at most once, whether in the loop or in the
        // fallback below.
        var orphanedVideoHandled = false
        val reservedId = AppComponents.reservedName()

        val list = sessionDb.getPendingUploads()
        importOrphanSessions(list)
        val handled = HashSet<String>()
        for (entry in list) {
            val session = sessionDb.restoreSession(entry) ?: continue
            val sessionId = session.sessionId
            if (AppComponents.matchesSessionId(sessionId, reservedId)) continue

            // The recovered video is applied before the folder's files are examined, so the steps
            // below already see the moved or converted file. A non-null state implies the app
            // context was read.
            if (!orphanedVideoHandled && orphanedState != null && orphanedState.sessionId == session.sessionId) {
                uploadRecoveredSession(appContext!!, orphanedState, session)
                orphanedVideoHandled = true
            }

            // A folder with a non-empty video and no non-empty zip has that video encrypted into
            // video.zip beside it. The extension is compared in lower case, so video.MP4 is
            // encrypted. Other extensions are only logged, and the zip is recorded only when it
            // comes out non-empty.
            val dir = resolveSessionDir(session)
            if (dir != null) {
                val sf2 = Closer.getSessionFiles(dir)
                val mp4File = sf2[1]
                val zipFile = sf2[2]
                if ((zipFile == null || !zipFile.exists() || zipFile.length() <= 0) && mp4File != null && mp4File.exists() && mp4File.length() > 0) {
                    val ext = mp4File.name.lowercase().substringAfterLast('.', "")
                    if (ext != "mp4") {
                        Verbose.debugD(StringLogMessage(mp4File.name, 18), Verbose.LogTag.SESSION_UPLOAD)
                    } else {
                        val zip = if (mp4File.exists() && mp4File.length() != 0L) {
                            try {
                                val encryptor = video.ScreenEnvironment(mp4File)
                                encryptor.prepare()
                                FileUtils.folderDelete(mp4File)
                                FileUtils.folderDelete(encryptor.inputFile)
                                val out = File(mp4File.parentFile, "video.zip")
                                if (out.exists() && out.length() != 0L) { Verbose.debugI(TaggedLogMessage(mp4File, 19, out), Verbose.LogTag.SESSION_UPLOAD); out }
                                else { Verbose.debugW(VideoFileLogMessage(mp4File, 11), Verbose.LogTag.SESSION_UPLOAD); null }
                            } catch (e: Exception) { Verbose.debugE(TaggedLogMessage(e, 20, mp4File), Verbose.LogTag.SESSION_UPLOAD); null
                            } catch (e: OutOfMemoryError) { Verbose.debugE(TaggedLogMessage(e, 20, mp4File), Verbose.LogTag.SESSION_UPLOAD); null }
                        } else null
                        if (zip != null) sessionDb.setSessionFile(session.sessionId, zip, true)
                    }
                }
            }

            // Repair runs after conversion, so it records the new zip and does not record the
            // deleted MP4.
            repairSessionFiles(session)

            // A cancelled entry loses its files and its store record, and its legacy map entry is
            // removed. Failures from the legacy store are ignored.
            if (entry.cancelled) {
                Verbose.debugD(TaggedLogMessage(sessionId, 15, entry), Verbose.LogTag.SESSION_UPLOAD)
                sessionPruner.cleanupSession(session)
                sessionDb.deleteSession(sessionId)
                try {
                    getLegacyStore()?.let { ls ->
                        val m = ls.sessionMap()
                        if (m.remove(sessionId) != null) ls.saveSessionMap(m)
                    }
                } catch (_: Exception) {}
                continue
            }

            val legacyStore = getLegacyStore()
            // A session still held in the legacy map is dropped in the same way, but here legacy
            // store errors reach the caller.
            if (legacyStore != null && legacyStore.sessionMap().containsKey(sessionId)) {
                Verbose.debugD(StringLogMessage(sessionId, 20), Verbose.LogTag.SESSION_UPLOAD)
                sessionPruner.cleanupSession(session)
                sessionDb.deleteSession(sessionId)
                val m = legacyStore.sessionMap()
                if (m.remove(sessionId) != null) legacyStore.saveSessionMap(m)
                continue
            }

            // Sessions marked as preserved are left alone.
            val srcDir = session.sourceFile
            // Files of a preserved session have already been repaired above. The session is only
            // kept out of pruning, completion and cleanup.
            if (srcDir != null && File(srcDir, ".preserved").exists()) continue

            if (sessionPruner.removeIfStale(session)) continue

            // A locked session that is either not retryable or finalized goes to completion. For
            // example, locked, retryable and not finalized goes to cleanup instead. Only the
            // cleanup path adds the id to handled.
            val endedInLocking = session.locked && (!session.retryable || session.finalized)
            if (endedInLocking) {
                sessionPruner.completeSession(session)
            } else {
                cleaner.cleanup(session)
                handled.add(sessionId)
            }
        }

        // Fallback for a recovered session that was not in the pending list. It needs a non-empty
        // video file, and it registers the video's folder when the store has no record for that
        // session.
        if (!orphanedVideoHandled && orphanedState != null &&
            orphanedState.sessionId.isNotEmpty()
        ) {
            run orphan@{
                val f = File(orphanedState.videoPath!!)
                if (!f.exists() || f.length() == 0L) return@orphan
                val srcDir = f.parentFile
                var session = sessionDb.getSession(orphanedState.sessionId)
                if (session == null) {
                    if (srcDir == null || !srcDir.exists()) return@orphan
                    sessionDb.storeSessionFile(srcDir, srcDir.lastModified(), orphanedState.sessionId)
                    session = sessionDb.getSession(orphanedState.sessionId) ?: return@orphan
                }
                // The folder info's local id, when it is non-empty, is used only in the log
                // messages.
                var canonicalLocalId = orphanedState.sessionId
                if (srcDir != null && srcDir.exists()) {
                    val info = SessionUploadManager.buildSessionInfo(srcDir)
                    manifestBinder.applyUploadResult(info, session)
                    (info.b as String?)?.takeIf { it.isNotEmpty() }?.let { canonicalLocalId = it }
                }
                uploadRecoveredSession(appContext!!, orphanedState, session)
                repairSessionFiles(session)
                cleaner.cleanup(session)
                if (!session.hasMetadata()) {
                    val message = "[CRASH-RECOVERY] Recovered offline session needs re-verification: $canonicalLocalId"
                    Verbose.debugI(StringLogMessage(message, 9), Verbose.LogTag.SESSION_UPLOAD)
                    reverifier.run()
                }
                val message = "[CRASH-RECOVERY] Handled orphan crash recovery for session: $canonicalLocalId"
                Verbose.debugI(StringLogMessage(message, 9), Verbose.LogTag.SESSION_UPLOAD)
            }
        }
        // The prefs are cleared whenever an orphaned state was found, even if no video was
        // recorded, so each crash is recovered at most once.
        if (orphanedState != null && appContext != null) RecordingUtils.clearCrashRecoveryPrefs(appContext)

        // toList copies the values, so the loop does not walk the live map while cleanup runs.
        val it = sessionDb.primary.values.toList()
        for (session in it) {
            if (session == null) continue
            // Every stored session outside the reserved id that was not cleaned in the loop above
            // is cleaned here. This includes completed, preserved and skipped ones that are still
            // in the map.
            if (!AppComponents.matchesSessionId(session.sessionId, reservedId) && session.sessionId !in handled) {
                cleaner.cleanup(session)
            }
        }
    }

    // endregion
}
