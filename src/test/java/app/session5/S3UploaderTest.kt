package app.session5

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A session file posted as the presigned form the verification reply names. */
@RunWith(RobolectricTestRunner::class)
class S3UploaderTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val fieldOrder = ArrayList<String>()
    private var storedKey: String? = null

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Stores the form's fields and answers with the file part's MD5 as ETag, as S3 does. */
    private fun startFormEndpoint() {
        server.createContext("/upload") { exchange ->
            val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            var fileMd5 = ""
            for (part in body.split(boundary).drop(1).dropLast(1)) {
                val name = Regex("name=\"([^\"]+)\"").find(part)!!.groupValues[1]
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                fieldOrder.add(name)
                if (name == "key") storedKey = content
                if (name == "file") fileMd5 = md5(content.toByteArray(Charsets.ISO_8859_1))
            }
            exchange.responseHeaders.add("ETag", "\"$fileMd5\"")
            exchange.sendResponseHeaders(201, -1)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun dataFileReachesTheFormAndTheETagIsItsMd5() {
        startFormEndpoint()
        val file = File.createTempFile("data", ".txt").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        val form = JSONObject().put("data", JSONObject()
            .put("url", "http://127.0.0.1:${server.address.port}/upload")
            .put("body", JSONObject().put("key", "sessions/abc/data").put("success_action_status", "201")))
        val descriptor = FileTypeDescriptor(FileType.DATA, "data", { "text/plain" }, { true }, FormFileKeyAppender)
        val uploader = S3Uploader(descriptor, KeyedEntryFactory, HttpUploader(OkHttpClient()))

        val done = CountDownLatch(1)
        var event: SessionStartEvent? = null
        uploader.upload(file, form, object : ResultCallback2 {
            override fun onSessionStarted(sessionStartEvent: SessionStartEvent) { event = sessionStartEvent; done.countDown() }
            override fun onSessionStopped(uploadFailure: UploadFailure) { done.countDown() }
        })
        done.await(10, TimeUnit.SECONDS)

        assertNotNull(event)
        assertEquals(201, event!!.responseCode)
        assertEquals("\"${md5(file.readBytes())}\"", event!!.etag)
        assertEquals("sessions/abc/data.txt", storedKey)
        assertEquals("file", fieldOrder.last())
    }
}
