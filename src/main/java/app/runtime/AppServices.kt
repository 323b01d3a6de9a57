/*
 * Acts as a provider, loader factory, metadata loader and codec adapter factory, with its behavior
 * steered by an integer kind fixed at construction and a context that may be null. get returns the
 * platform connectivity service. load starts a one-thread background executor. buildLogEntry
 * assembles a log record from session state, shared preferences, device fields and timing. build
 * picks a model loader by kind, and createAdapter chooses an asynchronous codec adapter or a
 * fallback from the platform level and a device feature. The companion finds the first pending
 * session file, which uploadPendingFiles tracks and uploads, and maps an image format's MIME type
 * and platform level to a support value.
 */
package app.runtime

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.ConnectivityManager
import android.os.Build
import androidx.fragment.app.c_2
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.a_2
import app.device.DeviceIds
import app.emoji.MetadataLoader
import app.emoji.ThreadFactoryBuilder
import app.inject.Provider
import app.lifecycle.AdapterFactory
import app.media.CodecAdapter as Closer
import app.lifecycle.ThreadSupplier
import app.loader.ContextLoader
import app.loader.LoaderFactory
import app.loader.ModelLoader
import app.loader.MultiLoaderFactory
import app.loader.ResourceLoader
import app.media.AdapterConfig
import app.prefs.PreferenceStore
import app.session5.AppComponents
import app.session5.AppContainer
import app.session5.ConfigHolder
import app.session5.LogEntry
import app.session5.ModularFileUploader
import app.session5.ServiceContainer
import app.session5.SessionConfigHolder
import app.session5.SessionFileFilter
import app.session5.SessionLifecycleManager
import app.session5.SessionRef
import app.support.FallbackFactory
import app.session5.SessionHelper
import app.tasks.Codec
import app.tasks.Log2
import app.ui.ExceptionLogMessage
import app.ui.StringLogMessage
import com.bumptech.glide.d_2
import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class AppServices : Provider, AdapterFactory, MetadataLoader, LoaderFactory {
    override fun get(): Any? {
            // The non-null assertion throws when the context is null; a null service result passes
            // through the nullable cast as null.
            return context!!.getSystemService("connectivity") as ConnectivityManager?
        }

    /**
     * Chooses the branch taken in build; the container constructor fixes it at 16, which build
     * handles through its else branch.
     */
    val kind: Int
    /**
     * Can be null only through the first constructor; get, buildLogEntry and uploadPendingFiles
     * assert it non-null, while createAdapter checks it first.
     */
    val context: Context?

    constructor(context: Context?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.context = context
    }

    constructor(context: Context, container: AppContainer, config: ConfigHolder) {
        // Only the context is stored, with kind 16.
        this.kind = 16
        this.context = context
    }

    constructor(context: Context, kind: Int) {
        this.kind = kind
        // Kind 3 stores the application-wide context instead of the given one; every other kind
        // keeps the context as passed.
        this.context = when (kind) {
            3 -> context.applicationContext
            else -> context
        }
    }

    override fun load(callback: SessionHelper) {
        val threadFactory = ThreadFactoryBuilder("EmojiCompatInitializer", 0)
        // Core size 0 with an unbounded queue means the executor never runs more than one worker
        // thread, and it starts one only when work is queued.
        val executor = ThreadPoolExecutor(
            0, 1,
            15L, TimeUnit.SECONDS,
            LinkedBlockingDeque<Runnable>(),
            threadFactory
        )
        // With core timeout allowed, that single worker ends after 15 idle seconds, so the pool
        // holds no thread once the work is done.
        executor.allowCoreThreadTimeOut(true)
        executor.execute(c_2(this, 4, callback, executor))
    }

    fun buildLogEntry(
        tag: String,
        message: String?,
        extras: HashMap<String, Any?>?
    ): LogEntry {
        val manager = SessionLifecycleManager.instance
        val appKey: String? = manager?.sessionKey()?.value
        // A fixed US locale keeps the digits and format stable, and the time is shown in the
        // device's default time zone.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val deviceInfo = d_2.y(context)
        val container = ServiceContainer.container
        // Elapsed milliseconds are divided by 1000.0f, so 2500 ms becomes 2.5 seconds.
        val seconds = container.components().timeline().elapsedMillis() / 1000.0f
        val screenName = container.components().screenTracker().currentScreen()
        // A missing session key is sent as empty text, but the selection below still treats it as
        // absent.
        val key = appKey ?: ""
        // The shared preference store is created on first use and reused after that.
        if (PreferenceStore.instance == null) {
            // Mode 0 opens the preferences in private mode.
            val preferences = context!!.getSharedPreferences("UXCamPreferences", 0)
            PreferenceStore.instance = PreferenceStore(preferences)
        }
        val store = PreferenceStore.instance!!
        @Suppress("UNCHECKED_CAST")
        val keys = store.values as Array<String>
        var index = keys.size - 1
        val selected: String
        // The loop does not break, so the last match wins. For example, with keys [a, b, c], key b
        // selects a; a match at the first entry selects it. With no key or no match, the last
        // entry, c, is selected, and with no entries the empty text.
        if (keys.isEmpty()) {
            selected = ""
        } else if (appKey != null) {
            // a stored match selects the entry before it
            var found = false
            for (i in keys.indices) {
                if (keys[i] == appKey) {
                    index = i
                    found = true
                }
            }
            selected = if (found && index > 0) keys[index - 1] else keys[index]
        } else {
            selected = keys[index]
        }
        // Extras become the JSON payload when given; otherwise an empty object is sent.
        val json = if (extras != null) JSONObject(extras) else JSONObject()
        val currentTimeMillis = System.currentTimeMillis()
        val osVersion = Build.VERSION.RELEASE
        val model = Build.MODEL
        // Only the first of the device identifiers goes into the entry.
        val first = DeviceIds.identifiers(context).first as String
        val packageName = context!!.packageName
        return LogEntry(
            timestamp,
            tag,
            deviceInfo,
            message,
            seconds,
            screenName,
            selected,
            key,
            json,
            currentTimeMillis,
            first,
            packageName
        )
    }

    /**
     * Kinds 6 to 8 wrap this instance as the delegate, 10 and 11 delegate to the factory's loader
     * for Integer keys, 9 and 12 give ContextLoader modes 0 and 1, and every other kind gives mode
     * 2.
     */
    override fun build(factory: MultiLoaderFactory): ModelLoader {
        when (kind) {
            6, 7, 8 -> {
                return ResourceLoader(
                    context, this
                )
            }

            9 -> {
                return ContextLoader(
                    context, 0
                )
            }

            10 -> {
                // javaObjectType yields the boxed Integer class rather than primitive int, so the
                // lookup matches boxed model keys.
                val loader = factory.loaderFor(Int::class.javaObjectType, AssetFileDescriptor::class.java)

                return ResourceLoader(
                    context, loader
                )
            }

            11 -> {
                val loader = factory.loaderFor(Int::class.javaObjectType, InputStream::class.java)

                return ResourceLoader(
                    context, loader
                )
            }

            12 -> {
                return ContextLoader(
                    context, 1
                )
            }

            else -> {
                return ContextLoader(
                    context, 2
                )
            }
        }
    }

    /**
     * Uploads at most one pending file per call; any exception is logged under the session-upload
     * tag instead of being thrown.
     */
    fun uploadPendingFiles() {
        try {
            val pendingFile = findSessionFile()
            if (pendingFile != null) {
                val format = SessionHelper(0)
                val view = SessionHelper(0)
                val pixelSize = SessionHelper(0)
                // Unlike the other helpers, info wraps the pixelSize helper rather than an
                // integer.
                val info = SessionHelper(pixelSize)
                val mediaIdentifier = SessionHelper(0)
                val packet = AppComponents.fileTracker()
                val sessionConfig = SessionConfigHolder()
                val uploader = ModularFileUploader(
                    format,
                    view,
                    info,
                    mediaIdentifier,
                    null,
                    packet,
                    sessionConfig
                )

                val tracker = AppComponents.fileTracker()
                // The file is registered with the tracker before its upload begins.
                tracker.track(pendingFile)
                uploader.uploadFile(context!!, pendingFile)
            }
        } catch (e: Exception) {
            Verbose.debugE(
                ExceptionLogMessage(12, e),
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    @Throws(IOException::class)
    override fun createAdapter(configuration: AdapterConfig): Closer {
        // Below API 31, the asynchronous path needs a context, API 28 or newer, and a specific TV
        // screen feature; any other pre-31 case takes the fallback factory, and from 31 up the
        // asynchronous path is always used.
        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion < 31) {
            val context = context
            if (context == null || sdkVersion < 28 || !context.packageManager.hasSystemFeature("com.amazon.hardware.tv_screen")) {
                return FallbackFactory(
                    11
                ).createAdapter(configuration)
            }
        }
        // The sample MIME type decides the track type that goes to both thread suppliers and the
        // log line.
        val trackType = MimeTypes.getTrackType((configuration.format as Format).sampleMimeType)
        Log2.info(
            "Creating an asynchronous MediaCodec adapter for track type "
                    + Codec.trackTypeName(trackType)
        )
        val factory = AsyncAdapterFactory(
            ThreadSupplier(
                trackType, 0
            ),
            ThreadSupplier(trackType, 1)
        )
        // Set before createAdapter so that it applies to the adapter built next.
        factory.synchronizeQueueing = true
        return factory.createAdapter(configuration)
    }

    companion object {
        @JvmStatic
        fun findSessionFile(): File? {
            // Without a lifecycle manager the path stays null and is still passed to
            // sessionDirectory.
            val path: String? = SessionLifecycleManager.instance?.let {
                (it.sessionSource.value() as SessionRef).directoryPath()
            }

            val directory = SessionHelper.sessionDirectory(path)
            // A null directory and a path that is missing or not a directory are each logged as
            // warnings and return null.
            if (directory == null) {
                Verbose.debugW(
                    StringLogMessage(path, 10),
                    Verbose.LogTag.SESSION_UPLOAD
                )
                return null
            }
            val dir = File(directory)
            if (dir.exists() && dir.isDirectory) {
                // Only files the filter accepts count, and the first one returned is chosen; the
                // platform does not define the order of listFiles.
                val files = dir.listFiles(SessionFileFilter(1))
                if (files != null && files.isNotEmpty()) {
                    return files[0]
                }
                return null
            }
            Verbose.debugW(
                StringLogMessage(directory, 11),
                Verbose.LogTag.SESSION_UPLOAD
            )
            return null
        }

        @JvmStatic
        fun getFormatSupport(format: Format): Int {
            val mimeType = format.sampleMimeType
            if (mimeType != null && MimeTypes.isImage(mimeType)) {
                when (format.sampleMimeType) {
                    MimeTypes.IMAGE_AVIF -> {
                        if (Build.VERSION.SDK_INT >= 34) {
                            return a_2.f(4, 0, 0, 0)
                        }
                    }

                    MimeTypes.IMAGE_HEIC, MimeTypes.IMAGE_HEIF -> {
                        if (Build.VERSION.SDK_INT >= 26) {
                            return a_2.f(4, 0, 0, 0)
                        }
                    }

                    MimeTypes.IMAGE_BMP, MimeTypes.IMAGE_JPEG,
                    MimeTypes.IMAGE_PNG, MimeTypes.IMAGE_WEBP -> {
                        return a_2.f(4, 0, 0, 0)
                    }

                    else -> return a_2.f(1, 0, 0, 0)
                }
                // Reached when AVIF runs below API 34 or HEIC/HEIF below API 26; for example, HEIC
                // on API 25 falls out of the when and ends here.
                return a_2.f(1, 0, 0, 0)
            }
            return a_2.f(0, 0, 0, 0)
        }
    }
}
