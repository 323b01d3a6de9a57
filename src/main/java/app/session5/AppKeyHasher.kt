/*
 * Derives a pair of keys from an app key that may start with a region prefix. Both the full input
 * and the key without its region are hashed with SHA-256 to lowercase hex, then passed with the
 * region through a KeyCache kept on the shared ServiceContainer, which is created on the first
 * call and reused after that.
 */
package app.session5

import keys.KeyCache
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class AppKeyHasher(val uploader: HttpUploader) {

    /** The holder of the HTTP client this hasher's requests use. */
    val clientHolder: HttpUploader
        get() = uploader

    companion object {

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun deriveCredentials(appKeyWithRegion: String): Pair<String, String> {
            val parts = appKeyWithRegion.split("-")
            val candidateRegion = parts.firstOrNull()?.lowercase().orEmpty()

            // The first dash-separated part counts as a region only when it is 2–3 letters or
            // digits and more parts follow; e.g. "EU-ab-cd" gives region "eu" and key "ab-cd",
            // while "abcd-x" or "eu" fall back to "us" with the whole input.
            val (region, actualKey) = if (
                candidateRegion.length in 2..3 &&
                candidateRegion.all { it.isLetterOrDigit() } &&
                parts.size > 1
            ) {
                candidateRegion to parts.drop(1).joinToString("-")
            } else {
                "us" to appKeyWithRegion
            }

            // Hashes the whole input, region prefix included; the secondary hash below covers only
            // the key part.
            val primaryHash = MessageDigest.getInstance("SHA-256")
                .digest(appKeyWithRegion.toByteArray())
                .joinToString("") { String.format("%02x", it) }
                .trim()

            val secondarySource = actualKey.toByteArray()
            val secondaryHash = MessageDigest.getInstance("SHA-256")
                .digest(secondarySource)
                .joinToString("") { String.format("%02x", it) }
                .trim()

            // Lazily create and memoize the shared KeyCache
            val appComponents = ServiceContainer.getInstance()
            val keyCache =
                appComponents.frameRecorder
                    ?: run {
                        val newCache = KeyCache(4)
                        appComponents.frameRecorder = newCache
                        newCache
                    }

            val appKey = keyCache.derive(region, primaryHash)
            val transportKey = keyCache.derive(region, secondaryHash)

            return Pair(appKey, transportKey)
        }
    }
}
