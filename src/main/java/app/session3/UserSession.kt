/*
 * Keeps a store object and one volatile value slot, and its members read both in different ways:
 * as a user property map with a String identity, as a lazily built image disk cache, or as the
 * cached result of a wrapped ValueProvider. Each path casts store to the type it needs: a
 * ConcurrentHashMap for properties and JSON, a ServiceHolder for the disk cache, and a
 * ValueProvider for get. All of these paths share the same value field.
 */
package app.session3

import app.core.ServiceHolder
import app.diskcache.DirectoryDiskCache
import app.diskcache.ImageDiskCache
import app.imagecache.FallbackDiskCache
import app.runtime.AppServices
import app.session2.SessionCoordinator
import app.session5.a7_2
import app.session5.RecordingUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class UserSession(
    val store: Any,
) : ValueProvider {
    /**
     * The no-argument form supplies the empty map that toJson, setProperty and clear cast store
     * to.
     */
    constructor() : this(ConcurrentHashMap<String, Any>())

    @Volatile
    var value: Any? = null

    fun toJson(): JSONObject {
        val json = JSONObject(store as ConcurrentHashMap<*, *>)
        val identity = value as String?
        if (!identity.isNullOrEmpty()) {
            json.put("kUXCam_UserIdentity", identity)
        }
        return json
    }

    // Blank or overlong identities are reported and stored as null.
    fun setIdentity(identity: String?) {
        value = when {
            identity == null -> null
            identity.isBlank() -> {
                val message = String.format("[ WARNING ] User identity must not be %s.", "empty")
                println("UXCam: $message")
                RecordingUtils.logWarning(
                    "[ #event# ]".replace("#event#", message),
                    hashMapOf("site_of_error" to "UserRepositoryImpl"),
                )
                null
            }
            // A length of 255 is kept, and 256 is rejected.
            identity.length > 255 -> {
                val message = String.format(
                    "[ WARNING ] User identity must not be %s.",
                    "greater than 255 characters"
                )
                println("UXCam: $message")
                RecordingUtils.logWarning(
                    "[ #event# ]".replace("#event#", message),
                    hashMapOf("site_of_error" to "UserRepositoryImpl"),
                )
                null
            }
            else -> identity
        }
    }

    /** A custom user property, kept when it passes the event limits (name and value length). */
    fun setProperty(key: String, value: Any?, config: a7_2) {
        // Only a non-null result of the validation is stored, and it is merged over existing keys.
        SessionCoordinator.validateProperties(mapOf(key to value), config)?.let { (store as ConcurrentHashMap<String, Any>).putAll(it) }
    }

    fun clear() {
        (store as ConcurrentHashMap<*, *>).clear()
    }

    // Created once; falls back when the cache folder cannot be used.
    val diskCache: ImageDiskCache
        get() {
            // Double-checked locking on this instance means concurrent readers create at most one
            // cache.
            if (value as ImageDiskCache? == null) {
                synchronized(this) {
                    if (value as ImageDiskCache? == null) {
                        val cacheDir = ((store as ServiceHolder).instance as AppServices).context?.cacheDir
                        val folder = cacheDir
                            ?.let { cacheFolder -> File(cacheFolder, "image_manager_disk_cache") }
                            ?.takeIf { file -> file.isDirectory || file.mkdirs() }
                        value = folder?.let { dir ->
                            DirectoryDiskCache(dir)
                        }
                    }
                    if (value as ImageDiskCache? == null) {
                        value = FallbackDiskCache(28)
                    }
                }
            }
            return value as ImageDiskCache
        }

    // Resolves the wrapped provider once and caches its result.
    override fun get(): Any? {
        // Uses the same double-checked locking, so the wrapped provider is asked only while the
        // slot is still null.
        if (value == null) {
            synchronized(this) {
                if (value == null) {
                    val result = (store as ValueProvider).get()
                    Preconditions.checkNotNull(result, "Argument must not be null")
                    value = result
                }
            }
        }
        return value
    }
}
