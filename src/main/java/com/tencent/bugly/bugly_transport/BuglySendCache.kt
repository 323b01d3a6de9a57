package com.tencent.bugly.bugly_transport

import java.io.File

/**
 * Keeps each report body on disk while it is being sent: rootDir/sending/<id> holds the URL on the
 * first line and the JSON after it. A failed send moves the file to rootDir/retry; a reply deletes it.
 */
class BuglySendCache {
    lateinit var rootDir: File

    private fun sendingFile(id: String) = File(File(rootDir, "sending"), id)

    fun retryDir() = File(rootDir, "retry")

    fun AddSendingCache(id: String, url: String, json: String) {
        val file = sendingFile(id)
        file.parentFile?.mkdirs()
        file.writeText(url + "\n" + json)
    }

    fun MoveSendingCacheFileToRetryDir(id: String) {
        retryDir().mkdirs()
        sendingFile(id).renameTo(File(retryDir(), id))
    }

    fun DeleteSendingCache(id: String) {
        sendingFile(id).delete()
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }

    companion object {
        private val instance = BuglySendCache()

        fun getInstance() = instance
    }
}
