package ie

import app.session5.RecordingUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds three values; [kind] tells what they are. Kind 0 is a video's encryption: [a] the video
 * file, [b] the video.zip beside it and [c] the encrypted intermediate file. Kind 1 holds the recording
 * state in [b] (app.util.MediaWrapper.getCurrentState).
 */
class a_2(val a: Any?, val kind: Int, val b: Any?, val c: Any?) {

    constructor(video: File) : this(video, 0, File(video.parentFile, "video.zip"), File(video.parentFile, video.name + ".enc"))

    /**
     * Encrypts the video with a fresh AES/GCM key into [c], then zips [c] together with the key
     * and IV, RSA-encrypted with the SDK's public key, into [b].
     */
    fun s() {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val encrypted = c as File
        FileInputStream(a as File).use { input -> CipherOutputStream(FileOutputStream(encrypted), cipher).use { input.copyTo(it) } }
        ZipOutputStream(FileOutputStream(b as File)).use { zip ->
            zip.putNextEntry(ZipEntry("key"))
            zip.write(RecordingUtils.rsaEncrypt(key + iv))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry(encrypted.name))
            FileInputStream(encrypted).use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
}
