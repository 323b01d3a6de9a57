/*
 * Holds one process-wide set of upload components, created lazily by getInstance, which publishes
 * a single instance through compareAndSet. The constructor wires one shared store into a file
 * cache, two upload managers and an uploader, then hands those same instances, a plain executor
 * service and the single-thread scheduler to executor. The update methods change a session's
 * record in the store, rewrite its upload manifest where needed, and then enqueue the cache's
 * record for that session. flushPending and the recording start path submit work to the scheduler,
 * so those tasks run one at a time in submission order.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.util.Objects
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import uxcam.helper.UxcamHelper
import tasks.ExecutorTask
import util.FileHelper

class RecordingServiceHolder {

    /**
     * This is the session record store shared by the cache, the managers, the uploader and
     * executor; every record lookup here goes through it or through the cache's store.
     */
    @JvmField
    val store: UxcamHelper = UxcamHelper(28)

    /**
     * The scheduler has a single thread, so tasks passed to execute run one after another in
     * submission order.
     */
    val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    val cacheWrapper: SessionFileCache
    val uploadManager: SessionUploadManager
    val uploader: SessionUploader3
    @JvmField
    val executor: androidx.appcompat.widget.r3_2

    /** The uploader, under the name the holder's jobs resume pending uploads through. */
    @JvmField
    val sessionManager: SessionUploader3

    init {
        val executorService = Executors.newSingleThreadExecutor()
        // The fallback manager is built without the DebugLogGate; only the primary manager gets
        // it.
        val fallbackManager = SessionUploadManager(store)
        val responseAwaiterGuard = DebugLogGate()
        // Construction follows the dependencies: the cache and both managers exist before the
        // uploader takes them, and all of them exist before executor receives them.
        cacheWrapper = SessionFileCache(store, HolderCallback(this, 8))
        uploadManager = SessionUploadManager(store, responseAwaiterGuard)
        uploader = SessionUploader3(store, uploadManager, cacheWrapper, fallbackManager, SessionTask(this, 3))
        sessionManager = uploader
        // executor receives, through its fields, these same instances, an AtomicBoolean set to
        // false, the plain executor service and the scheduler.
        executor = androidx.appcompat.widget.r3_2()
        executor.g = AtomicBoolean(false)
        executor.a_5 = store
        executor.b = uploader
        executor.c = cacheWrapper
        executor.d = uploadManager
        executor.e = executorService
        executor.f = scheduler
    }

    /**
     * Ensures a record exists. If it is retryable, the method turns retryable off, resets the
     * uploaded byte count to 0 and rewrites the manifest; a record that is not retryable is left
     * as is. In both cases the cache's record, if any, is enqueued.
     */
    fun clearActiveFlag(sessionId: String) {
        var session = store.findSession(sessionId)
        if (session == null) {
            // The created record is not used directly; it is read back with findSession.
            store.getOrCreateSession(sessionId)
            session = store.findSession(sessionId)
        }
        if (session != null && session.retryable) {
            val updated = store.findSession(sessionId)
            if (updated != null) {
                updated.retryable = false
                updated.bytesUploaded = 0L
                SessionHelper.writeUploadManifest(updated)
            }
        }
        val cached = cacheWrapper.store.findSession(sessionId)
        if (cached != null) {
            cacheWrapper.enqueue(cached)
        }
    }

    fun updateFile(sessionId: String, file: File, active: Boolean) {
        // A missing or zero-length file is ignored, and nothing is enqueued.
        if (!file.exists() || file.length() <= 0L) return
        val existing = store.findSession(sessionId)
        // The record is kept only if it is complete, its data file still exists, it names the same
        // file by object or by absolute path, and its retryable flag already equals active. Any
        // difference rewrites the record.
        val matches = existing != null && existing.complete &&
                !FileHelper.isMissing(existing.dataFile) &&
                (existing.dataFile == file || existing.dataFile?.absolutePath == file.absolutePath) &&
                existing.retryable == active
        if (!matches) {
            val session = store.getOrCreateSession(sessionId)
            session.complete = true
            session.dataFile = file
            // The source becomes the file's folder; a file with no parent keeps the previous
            // source.
            if (file.parentFile != null) session.sourceFile = file.parentFile
            session.retryable = active
            session.bytesUploaded = 0L
            UxcamHelper.markUpdated(session)
            SessionHelper.writeUploadManifest(session)
        }
        // The cache's record is enqueued whether or not the store record changed.
        val cached = cacheWrapper.store.findSession(sessionId)
        if (cached != null) {
            cacheWrapper.enqueue(cached)
        }
    }

    fun updateFileIfChanged(sessionId: String, file: File?, active: Boolean) {
        // This is the same check as updateFile, applied to the video file with the failed and
        // paused flags; the store's updateSecondaryFile does the rewrite.
        if (file == null || !file.exists() || file.length() <= 0L) return
        val existing = store.findSession(sessionId)
        val unchanged = existing != null && existing.failed &&
                !FileHelper.isMissing(existing.videoFile) &&
                (existing.videoFile == file || existing.videoFile?.absolutePath == file.absolutePath) &&
                existing.paused == active
        if (!unchanged) {
            store.updateSecondaryFile(sessionId, file, active)
        }
        val cached = cacheWrapper.store.findSession(sessionId)
        if (cached != null) {
            cacheWrapper.enqueue(cached)
        }
    }

    /** The periodic sync: flushes the pending work as [flushPending] does. */
    fun sync() = flushPending()

    /**
     * Verifies the sessions recorded offline (no backend id yet, data or video still to send) again: each
     * one the backend now answers for keeps its backend id, leaves the offline count and is ready for upload.
     */
    fun reverifyOfflineSessions() {
        // Without an app context or an app key, the method logs a warning and returns before
        // touching any session.
        val context = util.FileUtils.getAppContext()
            ?: return Verbose.debugW(PipelineLogMessage(4), Verbose.LogTag.SESSION_UPLOAD)
        val appKey = App.getInstance().getConfigHolder().getConfig().getAppKey()
            ?: return Verbose.debugW(PipelineLogMessage(5), Verbose.LogTag.SESSION_UPLOAD)
        val config = App.getInstance().getConfigHolder()
        val helper = SessionHelper(0)
        val builder = SessionInfoProvider(context, config, helper, util.FileUtils.getRootUrl(true)!!)
        val verifier = SessionVerifier(context, VerificationManager(context, config, helper, contextBuilder = builder), builder)
        try {
            // A failure while collecting the sessions ends the whole pass through the outer catch.
            for (record in uploader.collectUploadableSessions()) {
                val folder = record.sourceFile
                // The loop skips records that already have metadata, records without a folder, and
                // the record whose id equals the current session id.
                if (record.hasMetadata() || folder == null || AppComponents.areEqual(record.sessionId, AppComponents.currentSessionId())) continue
                // A folder left with no data or video (a sent session's debug log) is no session to verify.
                if (util.FileUtils.getSessionFiles(folder).all { it == null }) continue
                // runBlocking holds the calling thread until verification ends; a null backend id
                // leaves the record for a later pass.
                val backendId = runBlocking { verifier.verifySession(appKey, record) } ?: continue
                try {
                    // Retry, folder registration with the backend id and the READY status are
                    // applied in this order. An error for one record is logged, and the loop goes
                    // on to the next.
                    SessionUploadManager.retryUpload("[BATCH-UPLOAD]", record)
                    store.registerSessionFolder(folder, record.sessionId, backendId)
                    store.setSessionMetadata(record.sessionId, UploadStatus.READY)
                } catch (e: Exception) {
                    Verbose.debugE(ErrorLogMessage(5, e), Verbose.LogTag.SESSION_UPLOAD)
                }
            }
        } catch (e: Exception) {
            Verbose.debugE(ErrorLogMessage(4, e), Verbose.LogTag.SESSION_UPLOAD)
        }
    }

    fun flushPending() {
        val currentExecutor = executor
        Objects.requireNonNull(currentExecutor)
        // The task is only submitted here; it runs later on the scheduler thread.
        scheduler.execute(ExecutorTask(currentExecutor, 11))
    }

    companion object {
        @JvmField
        val instanceRef = AtomicReference<RecordingServiceHolder>()

        /**
         * Two racing callers may each build a holder, but only the one set by compareAndSet is
         * returned to everyone, and the other instance is dropped. The loop repeats only if the
         * reference is null again after a failed set.
         */
        fun getInstance(): RecordingServiceHolder {
            val existing = instanceRef.get()
            if (existing != null) return existing
            val created = RecordingServiceHolder()
            while (true) {
                if (instanceRef.compareAndSet(null, created)) return created
                val winner = instanceRef.get()
                if (winner != null) return winner
            }
        }

        fun removeSession(sessionId: String) {
            // Any failure in getting the local store counts as having no store, and the method
            // does nothing.
            val sessionStore: KeyValueCache? = try {
                App.getInstance().localSessionStore()
            } catch (ex: Exception) {
                null
            }
            sessionStore ?: return
            try {
                val sessions = sessionStore.sessionMap()
                // The map is saved back only when the id was present; exceptions while reading or
                // saving are swallowed.
                if (sessions.remove(sessionId) != null) {
                    sessionStore.saveSessionMap(sessions)
                }
            } catch (ex: Exception) {
            }
        }
    }
}
