/*
 * Posts JSON over HTTPS with one shared OkHttpClient, either as a gzipped and AES-encrypted body
 * or as plain JSON. HttpsPostJson keeps a cached copy through BuglySendCache, keyed by a random
 * task id, while the request runs. On failure, the callback moves that copy to the retry
 * directory; on any HTTP response, it deletes the copy and posts the reply to the main thread for
 * BuglyTransport. Requests whose base or sub type is "bugly_config" skip both the cache and the
 * encryption. RetryHttpsPostJson resends a cached report and deletes its file once any response
 * arrives.
 */
package com.tencent.bugly.bugly_transport

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 *  http等网络、文件操作，JNI、BuglyAsyncTask 线程池
 */
object BuglyHttpClient {
    private const val TAG = "BUGLY_TRANSPORT_BuglyHttpClient"
    @JvmField
    val JSON_CONTENT = "application/json; charset=utf-8".toMediaTypeOrNull()
    /**
     * AES block size: the IV is the first 16 bytes of the key's SHA-256 hash.
     */
    private const val IV_LENGTH = 16

    /**
     * One client for every post, so all requests share its connection pool and dispatcher threads.
     */
    val client =
        OkHttpClient()

    /**
     * Marks the body as gzipped and then encrypted, and sends the per-request key string with a
     * scheme version so the body can be decoded.
     */
    private fun BuildEncHttpHeader(key: String): Headers {
        return Headers.headersOf("Content-Encoding", "gzip, encrypt",
                "Content-Type", "application/json; charset=utf-8",
                "X-ENCRYPTION-KEY", key,
                "X-ENCRYPTION-VERSION", "v1")
    }

    private fun CreateEncKey() : String {
        // Each call yields a fresh random key, so no two requests are encrypted under the same
        // key.
        return java.util.UUID.randomUUID().toString().replace("-", "")//32byte
    }

    private fun DoGzipAndEnc(jsonstr: String, key: String): ByteArray? {
        try {
            val out = ByteArrayOutputStream()
            val gzipStream = GZIPOutputStream(out)
            gzipStream.write(jsonstr.toByteArray(charset("utf-8")))
            //!!! flush 只做缓存清理, finish，fillBuffer 将deflater out缓存数据设置到 outputstream
            gzipStream.finish()
            gzipStream.close()
            // Compression has finished here, so the complete gzip stream is encrypted; a null
            // result makes the caller fall back to plain JSON.
            return EncryptData(out.toByteArray(), key)
        } catch (e: IOException) {
            LogUtils.e(TAG, "DoGzipAndEnc error:" + e.toString())
            return null
        }
    }

    private fun EncryptData(body: ByteArray, key: String): ByteArray? {
        // SHA-256 of the key's UTF-8 bytes gives 32 bytes, which become an AES-256 key; min caps
        // the IV copy at 16 bytes.
        var hashed = sha256(key) ?: return null
        val ivBytesLen = IV_LENGTH
        val ivBytes = ByteArray(ivBytesLen)
        System.arraycopy(hashed, 0, ivBytes, 0, min(hashed.size, ivBytesLen))

        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeySpec(hashed, "AES"),
                    IvParameterSpec(ivBytes))
            // PKCS5 padding rounds up to the next multiple of 16, so a 100-byte gzip stream
            // encrypts to 112 bytes and a 112-byte one to 128.
            return cipher.doFinal(body)
        } catch (e: Exception) {
            LogUtils.e(TAG, "EncryptData error:" + e.toString())
            return null
        }
    }


    @JvmStatic
    fun HttpsPostJson(url: String, jsonstr: String, baseType: String, subType: String) {
        val threadName = "bugly-transport cache io"
        val taskId = java.util.UUID.randomUUID().toString()
        // Config requests are neither cached nor encrypted.
        val outaup = baseType == "bugly_config" || subType == "bugly_config"
        val hasEnc = !outaup
        val task = BuglyAsyncTask(threadName)
        if (outaup) {
            // do nothing
        } else {
            // The cache write runs on the task's thread, and the send below does not wait for it.
            task.DispatchAsync {
                BuglySendCache.Companion.getInstance().AddSendingCache(taskId, url, jsonstr)
            }
        }

        HttpsPostJsonImpl(url, jsonstr, hasEnc,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Called on an OkHttp thread for network errors only, not for HTTP error
                        // statuses.
                        LogUtils.e(TAG, "PostHttps error:" + e.toString())
                        e.printStackTrace()
                        if (outaup) {
                            // do nothing
                        } else {
                            task.DispatchAsync {
                                // The cached copy survives in the retry directory, and Quite is
                                // dispatched after the move so the move runs first.
                                BuglySendCache.Companion.getInstance().MoveSendingCacheFileToRetryDir(taskId)
                                task.Quite()
                            }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body can be read only once; it is read here, off the main thread, so
                        // the main-thread handler receives a string rather than a stream.
                        val info = response.body!!.string()
                        LogUtils.i(TAG, "HttpsPostJson finish, type:$baseType.$subType, enc:$hasEnc, statusCode:" + response.code + ", message:" + (response.message?.length ?: 0) + ", info:" + info.length)
                        // 发到主线程
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            @Override
                            override fun run() {
                                // The status code is passed on because onResponse fires for every
                                // HTTP status, including error ones.
                                NativeHandleResponse(baseType, subType, response.code, info)
                            }
                        })

                        if (outaup) {
                            // do nothing
                        } else {
                            task.DispatchAsync {
                                // The cache entry is removed for any status, because a response
                                // means the report reached the server.
                                BuglySendCache.Companion.getInstance().DeleteSendingCache(taskId)
                                task.Quite()
                            }
                        }
                    }
                })
    }

    private fun HttpsPostJsonImpl(url: String, jsonstr: String, enc: Boolean, callback: Callback) {
        val k = CreateEncKey()
        // The encrypted body is built only when encryption is requested; a failure in compression
        // or encryption leaves body null.
        val body: ByteArray? = if (enc && !k.isEmpty()) DoGzipAndEnc(jsonstr, k) else null
        var request: Request? = null
        if (body !== null) {
            var h = BuildEncHttpHeader(k)
            request = Request.Builder()
                    .url(url)
                    .headers(h.newBuilder().build())
                    .method("POST", body.toRequestBody(JSON_CONTENT, 0, body.size))
                    .build()
        }

        // Plain JSON fallback, without the encryption headers.
        if (null === request) {
            request = Request.Builder()
                    .url(url)
                    .method("POST", jsonstr.toRequestBody(JSON_CONTENT))
                    .build()
        }

        try {
            val call = client.newCall(request)
            // enqueue returns at once, and the callback runs later on OkHttp's dispatcher; if
            // enqueue throws, the error is only logged, no callback fires and the cached copy
            // stays where it is.
            call.enqueue(callback)
        } catch (e: Exception) {
            LogUtils.e(TAG, "HttpsPostJsonImpl error:" + e.toString())
        }
    }

    @JvmStatic
    fun RetryHttpsPostJson(url: String, jsonstr: String, _cachefilePath: String) {
        // Retries always request encryption, and nothing is posted to the main thread.
        HttpsPostJsonImpl(url, jsonstr, true,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        LogUtils.e(TAG, "RetryHttpsPostJson error:" + e.toString())
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val info = response.body!!.string()

                        LogUtils.i(TAG, "RetryHttpsPostJson finish, statusCode:" + response.code + ", message:" + (response.message?.length ?: 0) + ", info:" + info.length)

                        // Any HTTP response deletes the cached file, while a failure only logs and
                        // keeps the file for a later retry.
                        BuglySendCache.Companion.getInstance().deleteFile(_cachefilePath)
                    }
                })
    }

    private fun cacheReport(filePath: String, s: String) : String {
        return "cacheReport"
    }

    /**
     * Returns 32 bytes, or null when the digest cannot be computed, which makes EncryptData return
     * null.
     */
    private fun sha256(input: String): ByteArray? {
        try {
            val bytes = MessageDigest
                    .getInstance("SHA-256")
                    .digest(input.toByteArray(charset("utf-8")))
            return bytes
        } catch (e: Exception) {
            LogUtils.e(TAG, "sha256 error:" + e.toString())
        }
        return null
    }

    // 结果回调 (a JNI method in the original; here it hands the reply to BuglyTransport)
    @JvmStatic
    fun NativeHandleResponse(
            baseType: String,
            subType: String,
            statusCode: Int,
            messageBody: String
    ) = BuglyTransport.HandleResponse(baseType, subType, statusCode, messageBody)

}
