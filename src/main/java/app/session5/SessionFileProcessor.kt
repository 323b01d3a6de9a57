package app.session5

import serialization.Serializer as SessionUploader
import app.session5.AuxiliaryFileUploader as FileUploader
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands session files to the uploader, removing empty files and skipping files already queued.
 */
class SessionFileProcessor(
    private val s3ConfigResolver: SessionFileStore,
    private val uploader: SessionUploader
) {

    companion object {
        /**
         * Shared by every processor instance and safe for concurrent adds. A path stays here until
         * removed, so the same file is never handed over twice meanwhile.
         */
        @JvmField
        val pendingFiles = Collections.newSetFromMap(
            ConcurrentHashMap<String, Boolean>()
        )
    }

    /** Hands a file left by an earlier session over as processFile does. */
    fun dispose(file: File) = processFile(file)

    /**
     * Processes a single file for upload if it meets criteria.
     */
    fun processFile(file: File) {
        if (!file.exists()) return

        // Empty files are deleted instead of uploaded. The parent goes only if this delete
        // succeeded and left it empty.
        if (file.length() == 0L) {
            if (file.delete()) {
                val parent = file.parentFile
                // If parent is now empty, delete it too
                if (parent?.listFiles()?.isEmpty() == true) {
                    parent.delete()
                }
            }
            return
        }

        val filePath = file.absolutePath

        // Skip if already queued
        if (!pendingFiles.add(filePath)) {
            return
        }

        if (!s3ConfigResolver.isEnabled()) {
            // Release the claim so the file can be picked up again once uploads are enabled.
            pendingFiles.remove(filePath)
            return
        }

        val config = s3ConfigResolver.loadConfig()

        // Hand the file to the uploader together with its cleanup callback
        val cleanupTask = FileCleanupTask(this, file, filePath)
        (uploader.delegate as FileUploader).upload(file, config, cleanupTask)
    }
}
