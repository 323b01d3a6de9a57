/*
 * Collects static helpers for a screen-recording and session pipeline. These cover
 * upload-scheduler setup that probes for WorkManager by reflection, leveled logging, H.264
 * byte-stream parsing and MP4 remuxing, crash-recovery and push-notification state in
 * SharedPreferences, and lazily created shared singletons. Log calls go to a remote logger when
 * one is set and otherwise to a local log file. Most state lives in mutable fields of the object
 * that are filled on first use, so call order matters: initScheduler must run before the scheduler
 * fields hold anything. The H.264 helpers work on ByteBuffer positions: findNalUnit moves the
 * scanned buffer and returns slices sharing its content, which extractParameterSets relies on to
 * collect SPS and PPS units.
 */
package app.session5

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Base64
import util.FileUtils
import app.session.SessionManager
import app.fragment.FragmentLookup
import androidx.fragment.app.Fragment
import app.runtime.AppServices
import app.runtime.KeyCipherHolder
import tagging.ScreenTagger
import app.text.StringHelpers
import app.ui.ExceptionLogMessage
import app.ui.StringLogMessage
import uxcam.helper.UxcamHelper
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.model.UXCamOcclusion
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.ConcurrentModificationException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All state lives in fields shared by every caller; only the scheduler fields are volatile, while
 * the preference and cipher caches are plain fields filled lazily.
 */
object RecordingUtils {
    /**
     * Cached "UXCamLog" preferences, created by the first writeDebugLog call that finds a context
     * and reused afterwards.
     */
    @JvmField
    var logPreferences: SharedPreferences? = null

    /**
     * When non-null, every log call goes to this logger whatever the configured logLevel; when
     * null, logs fall back to the local file, filtered by logLevel.
     */
    @JvmField
    var logger: UxcamHelper? = null

    /**
     * Set by initScheduler when WorkManager is missing or its wrapper fails to build; cleared when
     * the WorkManager wrapper is built.
     */
    @JvmField
    @Volatile
    var legacyUploadScheduler: UploadScheduler? = null

    /**
     * Set by initScheduler only when the WorkManager wrapper is built without throwing.
     */
    @JvmField
    @Volatile
    var workManagerUploadScheduler: WorkManagerUploader? = null

    /**
     * Set to true at the end of initScheduler, after the scheduler fields are assigned, so later
     * calls return early.
     */
    @JvmField
    @Volatile
    var schedulerInitialized = false

    /**
     * The outcome initScheduler acts on; it can end up false even when the probe succeeded, if the
     * wrapper constructor throws.
     */
    @JvmField
    @Volatile
    var workManagerAvailable = false

    /**
     * Null until the first probe; after that, checkWorkManagerAvailable returns this value without
     * probing again, so an early negative result sticks for the process.
     */
    @JvmField
    @Volatile
    var workManagerAvailableCache: Boolean? = null

    /**
     * Cached "UXCamPreferences", filled by storeAppKeys from FileUtils' context.
     */
    @JvmField
    var appKeyPreferences: SharedPreferences? = null

    /**
     * Created by storeAppKeys with argument 6 on first use; it also keeps the cipher whose IV is
     * saved next to the encrypted keys.
     */
    @JvmField
    var keyCipherHolder: KeyCipherHolder? = null

    /**
     * Probes for WorkManager by reflection, so the code compiles without the library. It loads
     * three classes and calls getInstance(context), returning true only if all of that succeeds.
     * Any failure is logged when verbose debug is on and yields false. The result is cached in
     * workManagerAvailableCache.
     */
    @JvmStatic
    fun checkWorkManagerAvailable(context: Context): Boolean {
        workManagerAvailableCache?.let { return it }
        
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; the final
        // catch on Exception would not see it.
        val isAvailable = try {
            val workManagerClass = Class.forName("androidx.work.WorkManager")
            Class.forName("androidx.work.CoroutineWorker")
            Class.forName("androidx.work.ListenableWorker")
            
            // Calling getInstance also checks that WorkManager can hand out an instance here, not
            // only that its classes exist.
            val getInstanceMethod = workManagerClass.getMethod("getInstance", Context::class.java)
            getInstanceMethod.invoke(null, context)
            
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager is available and initialized", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            true
        } catch (e: ClassNotFoundException) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager class not found on classpath", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            false
        } catch (e: NoClassDefFoundError) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager not available: ${e.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            false
        } catch (e: InvocationTargetException) {
            // Reflection wraps whatever getInstance threw, so the cause carries the useful
            // message; the wrapper's own message is the fallback.
            val rootCause = e.cause
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] WorkManager not initialized: ${rootCause?.message ?: e.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            false
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[DETECTOR] Unexpected error checking WorkManager: ${e.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            false
        }
        
        workManagerAvailableCache = isAvailable
        return isAvailable
    }

    /**
     * Keeps only the low 8 bits of each UTF-16 char, one byte per char: "A" gives 65, 'é' (0xE9)
     * gives -23, and 'Ā' (0x100) gives 0, so this round-trips only for chars up to 0xFF.
     */
    @JvmStatic
    fun stringToBytes(text: String): ByteArray {
        return ByteArray(text.length) { text[it].code.toByte() }
    }

    /**
     * Encrypts with the embedded RSA public key using PKCS#1 v1.5 padding. Such padding limits
     * each call to the key's modulus size minus 11 bytes; longer data makes doFinal throw
     * IllegalBlockSizeException.
     */
    @JvmStatic
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun rsaEncrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        var publicKey: PublicKey? = null

        try {
            // Base64.DEFAULT decoding accepts the embedded newlines in the key text.
            val keyBytes = Base64.decode(
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNUf8CVU/4PRJebkLWYKQIMAiN\nl8n/7/F76ExbRAC8B9SxjU+weoDH25P41j3NWAV6K1t3R5Ws7NPre524akdwFqTH\nhJzkFTHpvSqjxfqTbLepDkhInppZDMvpX6INOBGZQwEdaV37QgLp6cgfsK2oRhur\nUGCDTwVQhY8SdO6riQIDAQAB",
                Base64.DEFAULT
            )
            val spec = X509EncodedKeySpec(keyBytes)
            publicKey = KeyFactory.getInstance("RSA").generatePublic(spec)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: InvalidKeySpecException) {
            e.printStackTrace()
        }

        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        return cipher.doFinal(data)
    }

    /**
     * Counterpart of saveRecoveryState: it empties the whole "uxcam_video_crash_recovery" file,
     * not only the keys that method writes.
     */
    @JvmStatic
    fun clearCrashRecoveryPrefs(context: Context?) {
        if (context != null) {
            try {
                // commit() writes synchronously, so the state is gone when this returns. This is
                // the same preferences file that saveRecoveryState fills. A null context does
                // nothing.
                context.getSharedPreferences("uxcam_video_crash_recovery", Context.MODE_PRIVATE).edit().clear().commit()
            } catch (e: Exception) {
                // A failure is only logged; the caller is not told whether the state was cleared.
                Verbose.debugE(CrashRecoveryLogMessage(24, e), Verbose.LogTag.SCREEN_RECORDING)
            }
        }
    }

    /**
     * Copies min(target.remaining(), source.remaining()) bytes from source's position into target,
     * e.g. 4 bytes when target has 4 left and source 10. Target's position advances, but source's
     * does not in either branch: the array branch reads the backing array directly and the other
     * branch reads through a duplicate.
     */
    @JvmStatic
    fun copyBufferRemaining(target: ByteBuffer, source: ByteBuffer) {
        if (source.hasArray()) {
            val array = source.array()
            val arrayOffset = source.arrayOffset()
            // arrayOffset is added because a sliced heap buffer can start partway into its backing
            // array.
            target.put(array, source.position() + arrayOffset, min(target.remaining(), source.remaining()))
            return
        }
        val remaining = target.remaining()
        val bytes = ByteArray(min(source.remaining(), remaining))
        source.duplicate().get(bytes)
        target.put(bytes)
    }

    /**
     * Maps a signed value to its unsigned Exp-Golomb code number
     * (positive values to odd numbers, negative values to even numbers).
     */
    @JvmStatic
    fun signedToCodeNum(value: Int): Int {
        if (value == 0) {
            return 0
        }
        // sign is 0 for positive values and -1 for negative ones. For 3: (3 shl 1) - 1 = 5. For
        // -2: (2 shl 1) - 0 = 4, since -2.inv() is 1 and its sign bit is 0.
        val sign = value shr 31
        return (((value xor sign) - sign) shl 1) - (value.inv() ushr 31)
    }

    /**
     * Limits value to 0..255, e.g. -7 gives 0 and 300 gives 255.
     */
    @JvmStatic
    fun clampToByte(value: Int): Int {
        if (value < 0) {
            return 0
        }
        if (value > 255) {
            return 255
        }
        return value
    }

    /**
     * Half-open interval: the lower bound is included and the upper excluded, so isInRange(1.0,
     * 0f, 1f) is false.
     */
    @JvmStatic
    fun isInRange(value: Double, lower: Float, upper: Float): Boolean {
        return value >= lower && value < upper
    }

    /**
     * Forwards all arguments unchanged to requestStop and returns its result.
     */
    @JvmStatic
    suspend fun executeWithDefaults(
        stopper: SessionStopper,
        session: SessionContext? = null,
        isManual: Boolean = false,
        reason: String = "",
        skipUpload: Boolean = false,
        callback: BooleanEventListener? = null,
    ): Boolean {
        // The defaults apply only to Kotlin callers.
        return stopper.requestStop(session, isManual, reason, skipUpload, callback)
    }

    /**
     * Runs a stop plan that was already built, keyed by the plan's own local session id rather
     * than a separate argument. The log line names the plan class, not the instance.
     */
    @JvmStatic
    internal suspend fun executeSessionStopPlan(stopGateway: SessionStopper, plan: StopService): Boolean {
        val sessionId = plan.sessionContext.localSessionId

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[SESSION_STOP_EXECUTE_PLAN] Executing pre-built plan ${StopService::class.simpleName} for $sessionId",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return stopGateway.performStop(sessionId, plan)
    }

    /**
     * Sets up exactly one upload path per process. The WorkManager wrapper is used when the probe
     * succeeds and its constructor does not throw; otherwise the legacy scheduler is used. Later
     * calls return at once, because schedulerInitialized is set only after a scheduler field has
     * been assigned.
     */
    @JvmStatic
    fun initScheduler(context: Context) {
        if (schedulerInitialized) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SCHEDULER] Already initialized, skipping", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }
        
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("[SCHEDULER] Initializing upload scheduler", Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        workManagerAvailable = checkWorkManagerAvailable(context)

        if (!workManagerAvailable) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SCHEDULER] WorkManager not available, setting up legacy delegate", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            legacyUploadScheduler = UploadScheduler(context)
        } else {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SCHEDULER] WorkManager is available, initializing wrapper", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            try {
                workManagerUploadScheduler = WorkManagerUploader(context)
                legacyUploadScheduler = null
            } catch (t: Throwable) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SCHEDULER] Failed to initialize WorkManager wrapper, falling back to legacy: ${t.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                workManagerAvailable = false
                legacyUploadScheduler = UploadScheduler(context)
            }
        }
        
        schedulerInitialized = true
        
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("[SCHEDULER] Initialization complete (WorkManager available: $workManagerAvailable)", Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * With no logger set, info is written locally only when logLevel is 3 or 4; a null data map is
     * sent to the logger as an empty map.
     */
    @JvmStatic
    fun logInfo(message: String, data: HashMap<String, *>?) {
        val currentLogger = logger
        if (currentLogger != null) {
            currentLogger.sendLog(LogSeverity.INFO, message, (data ?: HashMap<String, Any>()) as HashMap<String, Any>)
        } else if (ServiceContainer.instance.appComponents.logLevel == 3 ||
                   ServiceContainer.instance.appComponents.logLevel == 4) {
            writeDebugLog("INFO", message, data)
        }
    }

    /**
     * Without a logger, errors are written locally only when logLevel is 1 or 4.
     */
    @JvmStatic
    fun logError(message: String, data: HashMap<String, *>?) {
        val currentLogger = logger
        if (currentLogger != null) {
            currentLogger.sendLog(LogSeverity.ERROR, message, (data ?: HashMap<String, Any>()) as HashMap<String, Any>)
        } else if (ServiceContainer.instance.appComponents.logLevel == 1 ||
                   ServiceContainer.instance.appComponents.logLevel == 4) {
            writeDebugLog("ERROR", message, data)
        }
    }

    /**
     * Debug is the narrowest level: without a logger it is written locally only when logLevel is
     * 4.
     */
    @JvmStatic
    fun logDebug(message: String, data: HashMap<String, *>?) {
        val currentLogger = logger
        if (currentLogger != null) {
            currentLogger.sendLog(LogSeverity.DEBUG, message, (data ?: HashMap<String, Any>()) as HashMap<String, Any>)
        } else if (ServiceContainer.instance.appComponents.logLevel == 4) {
            writeDebugLog("DEBUG", message, data)
        }
    }

    /**
     * Without a logger, warnings are written locally only when logLevel is 2 or 4.
     */
    @JvmStatic
    fun logWarning(message: String, data: HashMap<String, *>?) {
        val currentLogger = logger
        if (currentLogger != null) {
            currentLogger.sendLog(LogSeverity.WARNING, message, (data ?: HashMap<String, Any>()) as HashMap<String, Any>)
        } else if (ServiceContainer.instance.appComponents.logLevel == 2 ||
                   ServiceContainer.instance.appComponents.logLevel == 4) {
            writeDebugLog("WARNING", message, data)
        }
    }

    /**
     * Appends one entry to the session log file through the logFileWriter extension at the end of
     * this file. It returns quietly when there is no context or the enableDebugLog preference is
     * false; that preference is true when absent. Nothing is written when no writer is active.
     */
    @JvmStatic
    fun writeDebugLog(level: String, message: String, data: HashMap<String, *>?) {
        try {
            val context = FileUtils.getContext()
            if (context == null) {
                return
            }
            
            if (logPreferences == null) {
                logPreferences = context.getSharedPreferences("UXCamLog", Context.MODE_PRIVATE)
            }
            if (!logPreferences!!.getBoolean("enableDebugLog", true)) {
                return
            }
            
            // The entry is built through AppServices, and its toString() is the text appended to
            // the file.
            val wrapper = AppServices(context, 14, false).buildLogEntry(level, message, data as HashMap<String, Any?>?)
            
            val helper = ServiceContainer.instance.appComponents.getHelper()
            helper.logFileWriter?.let { writer ->
                val severity = try {
                    LogSeverity.valueOf(level)
                } catch (e: IllegalArgumentException) {
                    LogSeverity.DEBUG
                }
                writer.appendLog(wrapper.toString(), severity)
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.message
        } catch (e: ConcurrentModificationException) {
            e.message
        } catch (e: OutOfMemoryError) {
            e.message
        }
    }

    /**
     * Copies source to target, inserting a 0x03 byte whenever two zero bytes are followed by a
     * byte of 0..3, so 00 00 01 becomes 00 00 03 01. Source needs at least two bytes, because the
     * first two are read unconditionally. Target needs room for the extra bytes, or put throws.
     */
    @JvmStatic
    fun addEmulationPrevention(source: ByteBuffer, target: ByteBuffer) {
        var prevByte1 = source.get()
        var prevByte2 = source.get()

        target.put(prevByte1)
        target.put(prevByte2)

        while (source.hasRemaining()) {
            val currentByte = source.get()

            if (prevByte1 == 0.toByte() && prevByte2 == 0.toByte() && currentByte.toUByte() <= 3u) {
                // After an insertion, the last two written bytes are 03 and the current byte, so
                // the zero-run tracking restarts from 3 and cannot trigger again on the bytes just
                // written.
                target.put(3)
                prevByte1 = 3
            } else {
                prevByte1 = prevByte2
            }

            target.put(currentByte)
            prevByte2 = currentByte
        }
    }

    /**
     * Collects SPS and PPS units from the start of an H.264 stream and stops at the first IDR or
     * non-IDR slice. Scanning works on a duplicate, and buffer's own position advances only to the
     * end of each SPS or PPS found. The caller therefore sees the buffer positioned after the last
     * parameter set before the video data.
     */
    @JvmStatic
    fun extractParameterSets(
        buffer: ByteBuffer,
        spsOutput: ArrayList<ByteBuffer>?,
        ppsOutput: ArrayList<ByteBuffer>?
    ) {
        val scanBuffer = buffer.duplicate()

        while (scanBuffer.hasRemaining()) {
            // Find next NAL unit
            val nalPayload = findNalUnit(scanBuffer) ?: break

            // Read NAL header byte
            val header = nalPayload.get()

            // Classify NAL unit type: lowest 5 bits of header byte
            val nalType = NalUnitType.values().firstOrNull { it.code == (header.toInt() and 0x1F) }

            // Extract SPS / PPS data depending on type
            when (nalType) {
                NalUnitType.PPS -> {
                    ppsOutput?.add(nalPayload)
                    buffer.position(scanBuffer.position())
                }
                NalUnitType.SPS -> {
                    spsOutput?.add(nalPayload)
                    buffer.position(scanBuffer.position())
                }
                NalUnitType.IDR_SLICE, NalUnitType.NON_IDR_SLICE -> {
                    // Stop scanning once actual video data units start
                    return
                }
                else -> {
                    // Skip other unit types
                }
            }
        }
    }

    /**
     * Skips past the next start code and returns a slice that ends before the following
     * start code (or at the end of the buffer), leaving the buffer positioned at that start code.
     */
    @JvmStatic
    fun findNalUnit(buffer: ByteBuffer): ByteBuffer? {
        if (buffer.hasRemaining()) {
            var prefix = -1
            while (buffer.hasRemaining()) {
                prefix = prefix shl 8 or (buffer.get().toInt() and 0xff)
                if ((prefix and 0xffffff) == 1) {
                    buffer.position(buffer.position())
                    break
                }
            }
        }

        if (!buffer.hasRemaining()) {
            return null
        }

        val start = buffer.position()
        // The slice shares content with buffer, so later writes to either are visible in the
        // other.
        val result = buffer.slice()
        result.order(ByteOrder.BIG_ENDIAN)
        var next = -1
        while (buffer.hasRemaining()) {
            next = next shl 8 or (buffer.get().toInt() and 0xff)

            if ((next and 0xffffff) == 1) {
                // next is exactly 1 only when the four bytes read were 00 00 00 01, so a four-byte
                // start code is backed up by 4 and a three-byte one by 3. That leaves buffer at
                // the start code for the next call.
                buffer.position(buffer.position() - if (next == 1) 4 else 3)
                // Without a following start code, the limit is left as is and the slice runs to
                // the end of the buffer.
                result.limit(buffer.position() - start)
                break
            }
        }

        return result
    }

    /**
     * Reads the stored JSON array of push entries. A null context or a missing or empty value
     * gives an empty list. An entry whose fields fail to parse becomes a placeholder with time 0
     * and an empty object, so positions still match the stored array.
     */
    @JvmStatic
    fun loadPushNotificationData(context: Context?): ArrayList<TimedJson> {
        val dataList = ArrayList<TimedJson>()
        val preferences = context?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        val storedData = if (preferences == null) "" else preferences.getString("push_notification_data", null)

        if (!storedData.isNullOrEmpty()) {
            try {
                val array = JSONArray(storedData)

                for (idx in 0 until array.length()) {
                    val entry = array.getJSONObject(idx)
                    val item = try {
                        TimedJson(
                            entry.getLong("timeStamp"),
                            JSONObject(entry.getString("uxCamData"))
                        )
                    } catch (e: JSONException) {
                        TimedJson(0L, JSONObject())
                    }
                    dataList.add(item)
                }
            } catch (e: JSONException) {
                Verbose.debugE(JsonLogMessage(e, 0), Verbose.LogTag.DEFAULT)
            }
        }

        return dataList
    }

    /**
     * Reads and then removes the stored push entries, so each entry is returned by at most one
     * call. Each entry's weight becomes seconds relative to weightBasisTimestamp: an entry 1500 ms
     * after the basis gets 1.5, and one 2000 ms before gets -2.0. A basis of zero or less discards
     * the stored data and returns an empty array.
     */
    @JvmStatic
    fun drainPushNotifications(context: Context, weightBasisTimestamp: Long): JSONArray {
        if (weightBasisTimestamp <= 0) {
            val preferences = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            preferences?.edit()?.remove("push_notification_data")?.apply()
            return JSONArray()
        }

        val pushItems = loadPushNotificationData(context)
        val rebasedItems = ArrayList<TimedJson>()

        for (item in pushItems) {
            if (weightBasisTimestamp <= 0) {
                item.weight = 0f
            } else {
                item.weight = ((item.timestamp - weightBasisTimestamp) / 1000.0).toFloat()
            }
            rebasedItems.add(item)
        }

        val preferences = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        // apply() writes asynchronously, so the removal may not be on disk yet when this returns.
        preferences?.edit()?.remove("push_notification_data")?.apply()

        return toPushJson(rebasedItems)
    }

    /**
     * Writes each item as timeStamp, uxCamData and timeLine, the last holding the weight. A
     * JSONException stops the loop and the array built so far is returned.
     */
    @JvmStatic
    fun toPushJson(items: ArrayList<TimedJson>): JSONArray {
        val array = JSONArray()
        try {
            for (item in items) {
                val element = JSONObject()
                element.put("timeStamp", item.timestamp)
                element.put("uxCamData", item.json)
                element.put("timeLine", item.weight.toDouble())
                array.put(element)
            }
        } catch (e: JSONException) {
            Verbose.debugE(JsonLogMessage(e, 1), Verbose.LogTag.DEFAULT)
        }
        return array
    }

    /**
     * Looks up an occlusion for text directly, then through its alias from
     * StringHelpers.lookupAlias. Blank text returns null without touching the tagger. A failure in
     * the alias lookup counts as no match.
     */
    @JvmStatic
    fun findOcclusion(text: String?): UXCamOcclusion? {
        if (text == null || text.isBlank()) {
            return null
        }
        
        // The shared ScreenTagger is created on first use if absent.
        if (ScreenTagger.instance == null) {
            ScreenTagger.instance = ScreenTagger()
        }
        val repo = ScreenTagger.instance!!.decisionAdapter
        val occlusion = repo.findOcclusion(text)
        
        if (occlusion != null) {
            return occlusion
        }
        
        try {
            val mappedKey = StringHelpers.lookupAlias(text)
            if (mappedKey != null && !mappedKey.isBlank()) {
                return repo.findOcclusion(mappedKey)
            }
        } catch (e: Exception) {
            // Ignore
        }
        
        return null
    }

    /**
     * Maps a file to a sibling .h264 path. The extension is dropped only when the dot is not the
     * first character: "clip.mp4" gives "clip.h264" and ".hidden" gives ".hidden.h264". Any base
     * name starting with "video" or "screen" becomes "recording.h264". A null file or a file
     * without a parent gives null.
     */
    @JvmStatic
    fun toH264File(file: File?): File? {
        if (file == null) {
            return null
        }
        val parentFile = file.parentFile ?: return null
        var name = file.name
        val lastIndexOf = name.lastIndexOf('.')
        if (lastIndexOf > 0) {
            name = name.substring(0, lastIndexOf)
        }
        val fileName = if (!name.startsWith("video") && !name.startsWith("screen")) "$name.h264" else "recording.h264"
        return File(parentFile, fileName)
    }

    /**
     * Converts a raw H264 sample file into an MP4 at [outputFile]. Returns the output file,
     * or null when nothing could be written.
     */
    @JvmStatic
    fun remuxToMp4(rawFile: File, outputFile: File?): File? {
        if (outputFile == null || !rawFile.exists() || rawFile.length() == 0L) {
            return null
        }
        var target: File = outputFile
        var muxer: MediaMuxer? = null
        try {
            val reader = H264Reader(rawFile)
            reader.file.use { input ->
                val header: codec.H264Config = reader.header
                val parentFile = outputFile.parentFile
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs()
                }
                // When an old output exists but cannot be deleted, the MP4 is built at name.tmp
                // and renamed over the output at the end.
                if (outputFile.exists() && !outputFile.delete()) {
                    // The old output could not be removed, so write to a temporary file first
                    target = File(parentFile, outputFile.name + ".tmp")
                    if (target.exists()) {
                        target.delete()
                    }
                }

                // SPS and PPS go in as csd-0 and csd-1, the codec-specific data keys MediaFormat
                // uses for AVC; empty arrays are left out.
                val format = MediaFormat.createVideoFormat("video/avc", header.width, header.height)
                val sps = header.sps as ByteArray
                if (sps.isNotEmpty()) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
                }
                val pps = header.pps as ByteArray
                if (pps.isNotEmpty()) {
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
                }
                val frameRate = header.frameRate
                if (frameRate > 0) {
                    format.setInteger("frame-rate", frameRate)
                }
                val activeMuxer = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = activeMuxer

                val track = activeMuxer.addTrack(format)
                // addTrack must come before start, and MediaMuxer accepts samples only after
                // start.
                activeMuxer.start()
                val info = MediaCodec.BufferInfo()
                var lastTimeUs = -1L
                var adjustedCount = 0

                while (true) {
                    val filePointer = input.filePointer
                    val endOffset = reader.dataEnd
                    var sample: com.google.crypto.tink.shaded.protobuf.d_2?
                    // Each sample starts with a 16-byte header: time, flags and size
                    if (filePointer >= endOffset || endOffset - filePointer < 16L) {
                        sample = null
                    } else {
                        sample = try {
                            val timeUs = input.readLong()
                            val flags = input.readInt()
                            val size = input.readInt()
                            // A size of zero or less, above 16777216, or running past dataEnd ends
                            // the stream at that point; later samples are not read, and what was
                            // already written is kept.
                            if (size > 0 && size <= 16777216 && input.filePointer + size <= endOffset) {
                                val bytes = ByteArray(size)
                                input.readFully(bytes)
                                val data = ByteBuffer.wrap(bytes)
                                val entry = com.google.crypto.tink.shaded.protobuf.d_2()
                                entry.b = timeUs
                                entry.a = flags
                                entry.c = data
                                entry
                            } else {
                                null
                            }
                        } catch (e: EOFException) {
                            null
                        }
                    }
                    if (sample == null) {
                        break
                    }

                    // Keep presentation times strictly increasing
                    val sampleTimeUs = sample.b
                    if (lastTimeUs >= 0L && sampleTimeUs <= lastTimeUs) {
                        lastTimeUs += 1L
                        adjustedCount++
                    } else {
                        lastTimeUs = sampleTimeUs
                    }
                    info.offset = 0
                    info.size = (sample.c as ByteBuffer).remaining()
                    info.presentationTimeUs = lastTimeUs
                    info.flags = sample.a
                    // Flags pass through unchanged, so key-frame marking depends on how the raw
                    // file was written.
                    activeMuxer.writeSampleData(track, sample.c as ByteBuffer, info)
                }

                activeMuxer.stop()
                activeMuxer.release()
                muxer = null

                // A warning carrying adjustedCount is logged only when at least one time was
                // moved.
                if (adjustedCount > 0) {
                    Verbose.debugW(androidx.media3.exoplayer.x_2(adjustedCount, 6), Verbose.LogTag.SCREEN_RECORDING)
                }

                if (target != outputFile) {
                    if (outputFile.exists()) {
                        outputFile.delete()
                    }
                    // If the rename fails, the temporary file is deleted and null is returned,
                    // even though the MP4 was completed.
                    if (!target.renameTo(outputFile)) {
                        Verbose.debugE(SimpleLogMessage(18), Verbose.LogTag.SCREEN_RECORDING)
                        target.delete()
                        return null
                    }
                }
                return outputFile
            }
        } catch (e: Exception) {
            Verbose.debugE(ExceptionLogMessage(11, e), Verbose.LogTag.SCREEN_RECORDING)
            if (target.exists()) {
                target.delete()
            }
            return null
        } finally {
            val openMuxer = muxer
            if (openMuxer != null) {
                try {
                    openMuxer.release()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Streams the file through MD5 in 8 KiB chunks. Null is returned when MD5 is unavailable or
     * the file cannot be opened. A read error becomes a RuntimeException, and the stream is closed
     * on every path.
     */
    @JvmStatic
    fun md5Hex(file: File): String? {
        val digest = try {
            MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            Verbose.debugE(DigestLogMessage(e, 3), Verbose.LogTag.SESSION_UPLOAD)
            return null
        }
        val stream: InputStream = try {
            FileInputStream(file)
        } catch (e: FileNotFoundException) {
            Verbose.debugE(DigestLogMessage(e, 2), Verbose.LogTag.SESSION_UPLOAD)
            return null
        }
        val buffer = ByteArray(8192)
        val result: String
        try {
            try {
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    digest.update(buffer, 0, read)
                }
                val hex = BigInteger(1, digest.digest()).toString(16)
                // BigInteger drops leading zeros, so a digest starting 0x0a prints as 31 hex
                // digits; %32s pads it with a space, which is then turned into '0'.
                result = String.format("%32s", hex).replace(' ', '0')
            } catch (e: IOException) {
                throw RuntimeException("Unable to process file for MD5", e)
            }
        } finally {
            try {
                stream.close()
            } catch (e: IOException) {
                Verbose.debugE(StreamCloseLogMessage(e, 2), Verbose.LogTag.SESSION_UPLOAD)
            }
        }
        return result
    }

    /**
     * Returns the shared [ScreenVideoControllerProvider] singleton, creating it on first
     * access via CAS so all callers observe the same instance regardless of call site.
     */
    @JvmStatic
    fun sharedControllerProvider(): ScreenVideoControllerProvider {
        val ref = ScreenVideoControllerProvider.INSTANCE_HOLDER
        ref.get()?.let { return it }
        val newInstance = ScreenVideoControllerProvider()
        while (!ref.compareAndSet(null, newInstance)) {
            ref.get()?.let { return it }
        }
        return newInstance
    }

    /** The app's screen video controller scope; the first call creates the controller and publishes it. */
    @JvmStatic
    fun screenVideoController(): ControllerScope {
        // Double-checked publish: the unlocked ready check keeps later calls lock-free, and the
        // second check under the scope's lock means publish runs once even when threads race.
        val scope = currentAppScope()
        if (!scope.ready.get()) {
            synchronized(scope) {
                if (!scope.ready.get()) scope.publish(sharedControllerProvider().invoke())
            }
        }
        return scope
    }

    /**
     * Returns the shared [CheckpointManager] singleton, created the same way as
     * [sharedControllerProvider].
     */
    @JvmStatic
    fun sharedCheckpointManager(): CheckpointManager {
        val ref = CheckpointManager.sharedRef
        ref.get()?.let { return it as CheckpointManager }
        val newInstance = CheckpointManager()
        while (!ref.compareAndSet(null, newInstance)) {
            ref.get()?.let { return it as CheckpointManager }
        }
        return newInstance
    }

    /**
     * Copies every entry into json, replacing any values already stored under the same keys.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun putAllJson(json: JSONObject, data: Map<String, Any>) {
        val entries = data.entries

        for ((key, value) in entries) {
            json.put(key, value)
        }
    }

    /**
     * Builds a tree mirroring fragment nesting. Each node is labelled from rootFragments by its
     * container fragment, or null when the container is absent there. Children are added only for
     * fragments that FragmentLookup finds a holder for, with one recursion level per nesting
     * level.
     */
    @JvmStatic
    fun collectFragmentData(
        fragments: List<Fragment>,
        composeContainer: Fragment,
        rootFragments: HashMap<Fragment, String>
    ): FragmentData {
        val data = FragmentData()

        data.label = rootFragments.get(composeContainer)
        val children = ArrayList<FragmentData>()

        fragments.forEach {
            ServiceContainer.instance.appComponents.fragmentUtils()
            val fragmentHolder = FragmentLookup.lookupHolder(it)
            if (fragmentHolder != null) {
                val store = fragmentHolder
                val subFragments = store.fragments
                val childData = collectFragmentData(subFragments, it, rootFragments)
                children.add(childData)
            }
        }

        data.children = children

        return data
    }

    /**
     * Records which video file belongs to the session and whether encoding finished, in the same
     * file that clearCrashRecoveryPrefs empties. A null context or session id writes nothing.
     * commit() makes the write synchronous, and a false result is logged as a warning.
     */
    @JvmStatic
    fun saveRecoveryState(
        context: Context?,
        sessionId: String?,
        videoFile: File?,
        encodingCompleted: Boolean,
        videoType: Int
    ) {
        if (context != null && sessionId != null) {
            try {
                val editor = context.getSharedPreferences("uxcam_video_crash_recovery", Context.MODE_PRIVATE).edit()
                    .putString("session_id", sessionId)
                    .putString("video_path", videoFile?.absolutePath)
                // Types 0 and 2 are both stored as "mp4". Any other value throws inside the try,
                // so the catch logs it and nothing is committed.
                val typeName = when (videoType) {
                    0 -> "mp4"
                    1 -> "raw_h264"
                    2 -> "mp4"
                    3 -> "zip"
                    else -> throw NullPointerException()
                }
                if (!editor.putString("video_type", typeName)
                        .putBoolean("encoding_started", true)
                        .putBoolean("encoding_completed", encodingCompleted)
                        .putLong("timestamp", System.currentTimeMillis())
                        .commit()
                ) {
                    Verbose.debugW(StringLogMessage(sessionId, 27), Verbose.LogTag.SCREEN_RECORDING)
                }
            } catch (e: Exception) {
                Verbose.debugE(CrashRecoveryLogMessage(26, e), Verbose.LogTag.SCREEN_RECORDING)
            }
        }
    }

    /**
     * Stores the keys under "UXCam_AppKeys". When the holder is enabled, they are first encrypted
     * with AES/GCM and Base64-encoded, and the IV goes under "UXCam_AppKeys_iv". Returns without
     * writing when no preferences can be obtained.
     */
    @JvmStatic
    fun storeAppKeys(keys: String?) {
        var keys = keys
        if (appKeyPreferences == null && FileUtils.getContext() != null) {
            appKeyPreferences = FileUtils.getContext()!!.getSharedPreferences(
                "UXCamPreferences",
                Context.MODE_PRIVATE
            )
        }

        if (appKeyPreferences == null) {
            return
        }

        val editor = appKeyPreferences!!.edit()
        if (keyCipherHolder == null) {
            keyCipherHolder = KeyCipherHolder(6)
        }
        val holder = keyCipherHolder!!
        if (holder.enabled) {
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The cipher is kept on the holder so its IV can be read after encryption; GCM
                // creates a fresh IV at init when none is given.
                holder.cipher = cipher
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    holder.buildKey()
                )
                keys = Base64.encodeToString(
                    (holder.cipher as Cipher).doFinal(keys!!.toByteArray(charset("UTF-8"))),
                    Base64.DEFAULT
                )
            } catch (ignored: Exception) {
            }
        }
        editor.putString("UXCam_AppKeys", keys)
        if (keyCipherHolder == null) {
            keyCipherHolder = KeyCipherHolder(6)
        }
        val ivHolder = keyCipherHolder!!
        // When the holder is disabled, the IV entry is written as an empty string.
        val ivCipher = if (ivHolder.enabled) ivHolder.cipher as Cipher? else null
        editor
            .putString(
                "UXCam_AppKeys_iv",
                if (ivCipher != null)
                    Base64.encodeToString(
                        ivCipher.iv,
                        Base64.NO_WRAP
                    )
                else
                    ""
            )
            .apply()
    }

    /**
     * td must be non-null, or !! throws. Each gesture event gives one model built from its name,
     * in event order.
     */
    @JvmStatic
    internal fun getPendingDataModels(td: SessionStore2?): ArrayList<com.uxcam.datamodel.a_2> {
        val events = td!!.gestureEvents
        val models = ArrayList<com.uxcam.datamodel.a_2>(events.size)
        
        for (event in events) {
            val pageName = event.name
            models.add(com.uxcam.datamodel.a_2(pageName))
        }
        
        return models
    }

    /**
     * Same as getPendingDataModels, but built from listenerEvents.
     */
    @JvmStatic
    internal fun getQueuedDataModels(td: SessionStore2?): ArrayList<com.uxcam.datamodel.a_2> {
        val events = td!!.listenerEvents
        val models = ArrayList<com.uxcam.datamodel.a_2>(events.size)
        
        for (event in events) {
            val screenName = event.name
            models.add(com.uxcam.datamodel.a_2(screenName))
        }
        
        return models
    }

    /**
     * Creates missing parent directories, then picks the writer. Crash-safe mode writes raw
     * samples to the sibling .h264 path from toH264File, which remuxToMp4 can later convert.
     * Otherwise the MP4 is written directly to outputFile.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createVideoWriter(config: VideoConfig, forceCrashSafe: Boolean): VideoFileWriter {
        val outputFile = config.outputFile
        val parent = outputFile.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }

        if (forceCrashSafe) {
            val rawFile = toH264File(outputFile)
                ?: throw IOException("Failed to resolve raw H264 output file for crash-safe mode")
            return SampleFileWriter(rawFile, config.width, config.height, config.frameRate)
        }

        return Mp4Muxer(outputFile)
    }

    /**
     * Builds a SessionManager with argument 28 and writes first at index 0 and second at index 1.
     */
    @JvmStatic
    fun newStringPair(first: String, second: String): SessionManager {
        val hash = SessionManager(28)
        hash.writeBitString(first, 0)
        hash.writeBitString(second, 1)
        return hash
    }

    /**
     * Matches the extension case-insensitively, so "Clip.H264" counts.
     */
    @JvmStatic
    @Suppress("SpellCheckingInspection")
    fun isH264File(file: File): Boolean = file.name?.lowercase()?.endsWith(".h264") ?: false
}

/** The open session log writer, if any: the session file manager's active writer. */
private val TrackingState.logFileWriter: LogFileWriter?
    get() = ServiceContainer.getInstance().getSessionFileManager().activeWriter
