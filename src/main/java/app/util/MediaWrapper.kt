/*
 * One class acts as many unrelated adapters, each picked by the integer kind and backed by the
 * single object in target. The adapters cover byte reading from an InputStream, ContentInfo and
 * its builder, a swipe-dismiss callback, two bit-trie builders, a tag-and-length byte writer over
 * a ByteArrayOutputStream, a queue of pending screen tags, JSON network-log assembly, and frame
 * rotation and scaling. Most methods cast target to the type they need without checking kind, so
 * calling a method that does not match the stored target throws ClassCastException. The tag queue
 * methods lock on this instance.
 */
@file:Suppress("UNCHECKED_CAST")

package app.util

import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import android.view.WindowInsetsController
import android.view.accessibility.AccessibilityNodeInfo
import com.google.android.material.behavior.SwipeDismissBehavior
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

/**
 * Wraps one of several objects in [target]; [kind] tells which one it is
 * and so which of the members apply.
 */
class MediaWrapper : u5.i, x0.o_2, w0.e_2, w0.g_2, xf.b_2, zb.p7_2 {
    /**
     * Only toString reads this here: 7 means target is a ContentInfo.
     */
    @JvmField
    val kind: Int

    /**
     * Mutable and untyped. Each method assumes its own type for it, so a caller must know which
     * constructor or kind produced the instance.
     */
    @JvmField
    var target: Any? = null

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Builds a default target from kind alone: 9 gives an empty trie root, 21 a single-thread
     * executor, and 29 an empty deque for drainMatching and addOrReplace. 13 leaves target null.
     * Any kind not listed gets an AtomicReference holding an all-empty vc.a_2 state, which
     * updateState and getStateOrExpire expect.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            9 -> target = wa.d_2()
            // API 26 and up selects x0.g_2, older levels x0.f_2; both receive this wrapper.
            12 -> target = if (Build.VERSION.SDK_INT >= 26) x0.g_2(this) else x0.f_2(this)
            13 -> {
                // holds no target
            }
            21 -> target = Executors.newSingleThreadExecutor()
            23 -> target = zb.g0_2(zb.c0_2(0), zb.s5_2(), null)
            25 -> {
                val model = com.uxcam.datamodel.b_2()
                model.a = 0.0
                model.b = 0.0
                target = model
            }
            29 -> target = ArrayDeque<app.session5.PendingTag>()
            else -> target = AtomicReference(vc.a_2(null, null, null, false, 0L, null, null))
        }
    }

    /**
     * Kind 24. rotateAndScale later reads the target width and height from this config.
     */
    constructor(config: zb.w9, counters: zb.w6_2?) {
        kind = 24
        target = config
    }

    /**
     * On API 30 and up the view is kept inside a w0.g0_2 wrapper in its h field; older levels use
     * k4.u_2 instead.
     */
    constructor(view: View) {
        kind = 8
        if (Build.VERSION.SDK_INT >= 30) {
            val wrapper = w0.g0_2(view)
            wrapper.h = view
            target = wrapper
        } else {
            target = k4.u_2(view)
        }
    }

    /**
     * Shares kind 8 with the View constructor but holds only the controller, in field i, with no
     * view attached.
     */
    constructor(insetsController: WindowInsetsController?) {
        kind = 8
        val wrapper = w0.g0_2(null)
        wrapper.i = insetsController
        target = wrapper
    }

    /**
     * Kind 17. API 25 and up uses y0.f_2; older levels fall back to ie.a_2 with the value 13.
     */
    constructor(contentUri: Uri?, description: ClipDescription?, linkUri: Uri?) {
        kind = 17
        target = if (Build.VERSION.SDK_INT >= 25) {
            y0.f_2(contentUri, description, linkUri)
        } else {
            ie.a_2(contentUri, 13, description, linkUri)
        }
    }

    /**
     * Kind 7 is the one case toString formats specially.
     */
    constructor(contentInfo: ContentInfo) {
        kind = 7
        target = contentInfo
    }

    constructor(clip: ClipData?, source: Int) {
        kind = 6
        target = com.baseflow.permissionhandler.b_2.k(clip, source)
    }

    /**
     * Returns the next byte as an unsigned value from 0 to 255. At end of stream it throws u5.h_2
     * instead of returning -1, so callers never see a sentinel.
     */
    @Throws(IOException::class)
    override fun d(): Short {
        val read = (target as InputStream).read()
        if (read == -1) {
            throw u5.h_2()
        }
        return read.toShort()
    }

    @Throws(IOException::class)
    override fun g(): Int {
        // Kotlin evaluates the left d() first, so the first byte becomes the high byte: bytes 0x12
        // then 0x34 give 0x1234.
        return d().toInt() shl 8 or d().toInt()
    }

    /**
     * Keeps reading until length bytes arrive or the stream ends, because one read may return
     * fewer bytes. It returns a short count at end of stream and throws only when nothing at all
     * was read. A length of 0 returns 0 without touching the stream, since n stays 0.
     */
    @Throws(IOException::class)
    override fun h(length: Int, buffer: ByteArray): Int {
        var bytesRead = 0
        var n = 0
        while (bytesRead < length) {
            n = (target as InputStream).read(buffer, bytesRead, length - bytesRead)
            if (n == -1) {
                break
            }
            bytesRead += n
        }
        if (bytesRead == 0 && n == -1) {
            throw u5.h_2()
        }
        return bytesRead
    }

    /**
     * Returns how many bytes were actually skipped: delta 10 with only 4 bytes left returns 4. A
     * negative delta skips nothing.
     */
    @Throws(IOException::class)
    override fun skip(delta: Long): Long {
        if (delta < 0L) {
            return 0L
        }
        var amount = delta
        while (amount > 0L) {
            val stream = target as InputStream
            val skipped = stream.skip(amount)
            if (skipped > 0L) {
                amount -= skipped
            } else {
                // skip() may return 0 without the stream being at its end, so one byte is read to
                // tell "cannot skip now" apart from end of stream.
                if (stream.read() == -1) {
                    break
                }
                amount--
            }
        }
        return delta - amount
    }

    fun getFallback(virtualViewId: Int): x0.e_2? {
        return null
    }

    fun getRecord(focusType: Int): x0.e_2? {
        return null
    }

    /**
     * c, e and b need target to be a ContentInfo (kind 7); the builder methods below need a
     * ContentInfo.Builder instead.
     */
    override fun c(): ClipData {
        return (target as ContentInfo).clip
    }

    override fun e(): Int {
        return (target as ContentInfo).flags
    }

    override fun b(): Int {
        return (target as ContentInfo).source
    }

    override fun build(): w0.h_2 {
        // The built ContentInfo gets a fresh kind-7 wrapper, so its accessors and toString work on
        // the result.
        return w0.h_2(MediaWrapper((target as ContentInfo.Builder).build()))
    }

    override fun j(flags: Int) {
        com.baseflow.permissionhandler.b_2.u(target as ContentInfo.Builder, flags)
    }

    override fun setExtras(extras: Bundle?) {
        w0.d_2.t(target as ContentInfo.Builder, extras)
    }

    override fun a(linkUri: Uri?) {
        com.baseflow.permissionhandler.b_2.v(target as ContentInfo.Builder, linkUri)
    }

    /**
     * Returns false and leaves the view untouched when the behavior refuses the swipe. Otherwise
     * it slides the view a full width off screen, hides it, notifies the behavior's listener if
     * one is set, and returns true.
     */
    override fun f(view: View): Boolean {
        val behavior = target as SwipeDismissBehavior<*>
        val dismissed: Boolean = behavior.canSwipeDismissView(view)
        if (dismissed) {
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            // The behavior has no public getter for its swipe direction.
            val swipeDirection = SwipeDismissBehavior::class.java.getDeclaredField("swipeDirection").apply { isAccessible = true }.getInt(behavior)
            // Direction 0 in RTL or 1 in LTR moves left by the view width; every other value moves
            // right. For example, width 300, LTR and direction 0 shift the view by +300.
            val direction = if (swipeDirection == 0 && isRtl || swipeDirection == 1 && !isRtl) -view.width else view.width
            view.offsetLeftAndRight(direction)
            view.alpha = 0.0f
            behavior.listener?.onDismiss(view)
            return true
        }
        return false
    }

    override fun i(): ContentInfo {
        return target as ContentInfo
    }

    /**
     * Size of the target File in bytes; File.length gives 0 when the file does not exist.
     */
    override fun a(): Long {
        return (target as File).length()
    }

    /**
     * Here target must be an ie.a_2 whose b field is an AtomicReference; this method only reads
     * it.
     */
    fun getCurrentState(): zb.he_2? {
        return ((target as ie.a_2).b as AtomicReference<*>).get() as zb.he_2?
    }

    /**
     * Replaces the whole state with one set() rather than editing fields. Needs the
     * AtomicReference target from the kind-only constructor's default branch.
     */
    fun updateState(name: String?, detail: String?, value: Long?, isTemporary: Boolean, settings: vc.c_2?, extra: String?) {
        val ref = target as AtomicReference<vc.a_2>
        val cur = ref.get()
        // A zero timestamp is what getStateOrExpire treats as "never expires", so only temporary
        // states are timed.
        val timestamp = if (isTemporary) System.nanoTime() else 0L
        // temporary state keeps the settings it already has
        val mergedSettings = if (isTemporary && cur.f != null) cur.f else settings
        ref.set(vc.a_2(name, detail, value, isTemporary, timestamp, mergedSettings, extra))
    }

    fun handleAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    /**
     * Leaves the stored reference unchanged. When a temporary state is more than 500 ms old, it
     * returns a new copy with null in the detail and settings positions of the constructor used by
     * updateState. For example, a state set at t and read at t + 600 ms comes back without those
     * two values.
     */
    fun getStateOrExpire(): vc.a_2 {
        val state = (target as AtomicReference<vc.a_2>).get()
        if (state.e > 0L && state.d) {
            val elapsedNanos = System.nanoTime() - state.e
            // temporary values are dropped after 500 ms
            if (elapsedNanos > 500000000L) {
                return vc.a_2(state.a, null, state.c, state.d, state.e, null, state.g)
            }
        }
        return state
    }

    override fun toString(): String {
        // Kind 7 prints the ContentInfo inside ContentInfoCompat{...}; every other kind uses the
        // default Any text.
        return if (kind != 7) {
            super.toString()
        } else {
            "ContentInfoCompat{" + (target as ContentInfo) + "}"
        }
    }

    fun createEncoder(): xe.a1_2 {
        // Both factories need target to be a ByteArrayOutputStream and pass it on with the value
        // 14.
        return xe.a1_2(target as ByteArrayOutputStream, 14)
    }

    fun createWriter(): xe.n1_2 {
        return xe.n1_2(target as ByteArrayOutputStream, 14)
    }

    companion object {
        @JvmStatic
        fun encryptVideo(dataFile: File): File {
            val schema = ie.a_2(dataFile)
            schema.s()
            util.FileUtils.folderDelete(dataFile)
            util.FileUtils.folderDelete(schema.c as File)

            val properties = HashMap<String, String>()
            // Produces the event text "[ Video Encryption Complete ]".
            val event = "[ #event# ]".replace("#event#", "Video Encryption Complete")
            properties["site_of_error"] = "VideoPostProcessor::processEncryption()"
            app.session5.RecordingUtils.logInfo(event, properties)

            return File(dataFile.parentFile, "video.zip")
        }

        @JvmStatic
        fun obtainCollectionInfo(
            rowCount: Int,
            columnCount: Int,
            selectionMode: Int,
        ): MediaWrapper {
            // Wraps a non-hierarchical CollectionInfo as kind 10.
            return MediaWrapper(AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, false, selectionMode), 10)
        }

        @JvmStatic
        fun obtainCollectionItemInfo(rowIndex: Int, rowSpan: Int, columnIndex: Int, columnSpan: Int, heading: Boolean, selected: Boolean): MediaWrapper {
            return MediaWrapper(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading, selected), 11)
        }

        /** Length of the contents plus their length bytes and, if asked, one tag byte. */
        @JvmStatic
        fun encodedLength(length: Int, withTag: Boolean): Int {
            // For example, length 200 with a tag gives 2 + 1 + 200 = 203, which matches the bytes
            // writeVarInt and writeOptionalTag emit.
            return varIntSize8(length) + (if (withTag) 1 else 0) + length
        }

        /**
         * Counts the bytes writeHeader uses for an index. Values below 31 fit in the single tag
         * byte. Otherwise it counts one tag byte plus one byte per 7-bit group: 31 gives 2, 127
         * gives 2, and 200 gives 3.
         */
        @JvmStatic
        fun varIntSize7(value: Int): Int {
            if (value < 31) {
                return 1
            }
            var inValue = value
            var i = 2
            while (true) {
                inValue = inValue ushr 7
                if (inValue == 0) {
                    return i
                }
                i++
            }
        }

        /**
         * Counts the bytes writeVarInt emits. Values below 128 take 1 byte; otherwise one count
         * byte plus one per 8-bit group: 128 gives 2 and 256 gives 3.
         */
        @JvmStatic
        fun varIntSize8(value: Int): Int {
            if (value < 128) {
                return 1
            }
            var inValue = value
            var i = 2
            while (true) {
                inValue = inValue ushr 8
                if (inValue == 0) {
                    return i
                }
                i++
            }
        }
    }

    fun onAudioSinkError(e: Exception?) {
        androidx.media3.common.util.Log.e("MediaCodecAudioRenderer", "Audio sink error", e)
        // Logs before forwarding, so the error is recorded even if the dispatcher call throws.
        // Target must be a media3 MediaCodecAudioRenderer.
        val eventDispatcher = (target as androidx.media3.exoplayer.audio.MediaCodecAudioRenderer).eventDispatcher
        eventDispatcher.audioSinkError(e)
    }

    fun generateSeedBytes(): ByteArray {
        // Here target is itself a MediaWrapper whose own target is the SecureRandom.
        val secureRandom = (this.target as MediaWrapper).target as SecureRandom
        // For these two types, 48 bytes come from nextBytes; every other SecureRandom is asked for
        // 48 bytes through generateSeed.
        if (secureRandom is xf.c_2 || secureRandom is xf.e_2) {
            val seed = ByteArray(0x30)
            secureRandom.nextBytes(seed)
            return seed
        }
        return secureRandom.generateSeed(0x30)
    }

    /**
     * Walks the 12 bits of code from the most significant down: 1 follows b and 0 follows a.
     * Missing intermediate nodes are created, and leaf is attached only at the last bit. For
     * example, code 5 follows a nine times, then b, a, b. Passing through a node whose e is set
     * throws IOException.
     */
    @Throws(IOException::class)
    fun insertCode(code: Int, leaf: wa.d_2?) {
        var root = this.target as wa.d_2
        for (position in 0 until 12) {
            val bitValue = (code shr (11 - position)) and 1
            var child = if (bitValue == 1) root.b else root.a
            if (child == null) {
                child = if (position == 11) leaf else wa.d_2()
                // With code 0, every newly created node on the path gets d set.
                if (code == 0) {
                    child!!.d = true
                }
                if (bitValue == 0) {
                    root.a = child
                } else {
                    root.b = child
                }
            } else if (child.e) {
                throw IOException("node is leaf, no other following")
            }
            // a missing child can only come from the last position
            root = child ?: break
        }
    }

    /**
     * Same walk as insertCode but over the low bitCount bits of code. A newly created final node
     * gets symbol in c and is marked as a leaf through e. For example, bitCount 3 and code 5
     * follow b, a, b. A bitCount of 0 changes nothing.
     */
    @Throws(IOException::class)
    fun insertPath(bitCount: Int, code: Int, symbol: Int) {
        var root = this.target as wa.d_2
        for (position in 0 until bitCount) {
            val bitValue = (code shr (bitCount - 1 - position)) and 1
            var child = if (bitValue == 1) root.b else root.a
            if (child == null) {
                child = wa.d_2()
                if (position == bitCount - 1) {
                    child.c = symbol
                    child.e = true
                }
                if (code == 0) {
                    child.d = true
                }
                if (bitValue == 0) {
                    root.a = child
                } else {
                    root.b = child
                }
            } else if (child.e) {
                throw IOException("node is leaf, no other following")
            }
            root = child
        }
    }

    /**
     * Writes the optional tag, a 0x80 byte, every field in order, and two zero bytes that close
     * the run.
     */
    @Throws(IOException::class)
    fun writeIndexedFields(withTag: Boolean, tag: Int, fields: Array<xe.g_2>) {
        this.writeOptionalTag(tag, withTag)
        this.writeByte(0x80)
        this.writeFields(fields)
        this.writeByte(0)
        this.writeByte(0)
    }

    @Throws(IOException::class)
    fun writeFields(fields: Array<xe.g_2>) {
        for (field in fields) {
            // Each field writes itself through its b() object back into this writer, with true
            // passed to k, so nested values share the same output stream.
            field.b().k(this, true)
        }
    }

    /**
     * Writes the optional tag, the writeVarInt length and then the raw bytes. For example, tag
     * 0x04 with three bytes gives 04 03 followed by the three bytes.
     */
    @Throws(IOException::class)
    fun writeByteArray(tag: Int, value: ByteArray, withTag: Boolean) {
        writeOptionalTag(tag, withTag)
        writeVarInt(value.size)
        writeBytes(value, 0, value.size)
    }

    @Throws(IOException::class)
    fun writeOptionalTag(tag: Int, withTag: Boolean) {
        if (withTag) {
            writeByte(tag)
        }
    }

    /**
     * An index below 31 is merged into one byte, tag or index. Larger indexes write tag or 0x1F,
     * then the index in 7-bit groups from most significant down, with 0x80 set on every group
     * except the last. For example, 200 gives tag or 0x1F, then 0x81, then 0x48.
     */
    @Throws(IOException::class)
    fun writeHeader(tag: Int, index: Int) {
        if (index < 31) {
            writeByte(tag or index)
        } else {
            var n = index
            val tmp = ByteArray(6)
            var i = 5
            tmp[i] = (n and 0x7F).toByte()
            while (n > 127) {
                n = n ushr 7
                i--
                tmp[i] = (n and 0x7F or 0x80).toByte()
            }
            i--
            tmp[i] = (tag or 0x1F).toByte()
            writeBytes(tmp, i, tmp.size - i)
        }
    }

    @Throws(IOException::class)
    fun writeByte(value: Int) {
        (target as ByteArrayOutputStream).write(value)
    }

    @Throws(IOException::class)
    fun writeBytes(value: ByteArray, offset: Int, count: Int) {
        (target as ByteArrayOutputStream).write(value, offset, count)
    }

    /** Short form below 0x80, else a count byte (0x80 | n) followed by n big-endian bytes. */
    @Throws(IOException::class)
    fun writeVarInt(value: Int) {
        if (value < 0x80) {
            writeByte(value)
            return
        }
        val tmp = ByteArray(5)
        var v = value
        var i = tmp.size
        // Fills tmp from the end, so the bytes come out most significant first; the do-while
        // always writes at least one byte.
        do {
            --i
            tmp[i] = v.toByte()
            v = v ushr 8
        } while (v != 0)
        val count = tmp.size - i
        // For example, 300 gives 0x82 0x01 0x2C: a count byte of 0x80 or 2, then the two value
        // bytes.
        tmp[--i] = (0x80 or count).toByte()
        writeBytes(tmp, i, tmp.size - i)
    }

    @Throws(IOException::class)
    fun writeItems(writers: Array<xe.u_2>) {
        for (writer in writers) {
            writer.k(this, true)
        }
    }

    @Throws(IOException::class)
    fun writeItem(value: xe.u_2) {
        value.k(this, true)
    }

    /**
     * A null sessionId drains everything; otherwise only entries whose localSessionId equals sessionId are
     * removed, and the rest keep their order. This shares its lock with addOrReplace.
     */
    fun drainMatching(sessionId: String?): List<app.session5.PendingTag> {
        // Holds the instance lock for the whole drain, so an addOrReplace on another thread waits
        // until it is done.
        synchronized(this) {
            val entries = target as ArrayDeque<app.session5.PendingTag>
            if (sessionId == null) {
                val drained: List<app.session5.PendingTag>
                synchronized(this) {
                    if (entries.isEmpty()) {
                        drained = emptyList()
                    } else {
                        // The entries are copied before clear(), so the returned list stays
                        // independent of the deque.
                        drained = entries.toList()
                        entries.clear()
                    }
                }
                return drained
            }
            if (entries.isEmpty()) {
                return emptyList()
            }
            val result = ArrayList<app.session5.PendingTag>()
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val element = iterator.next()
                // String equality: entries with a null localSessionId are never drained by a
                // non-null sessionId.
                if (element.localSessionId == sessionId) {
                    result.add(element)
                    iterator.remove()
                }
            }
            return result
        }
    }

    /**
     * An automatic entry is ignored while a matching manual one is queued;
     * otherwise equal entries and automatic ones replaced by this manual one are removed first.
     */
    @Synchronized
    fun addOrReplace(entry: app.session5.PendingTag) {
        // Only a manual entry with a non-blank providedName blocks an automatic one. An
        // activityHash of 0 on either side acts as a wildcard, but localSessionId must still be
        // equal.
        if (entry.mode == app.session5.ScreenChangeSource.AUTO) {
            val existing = this.target as ArrayDeque<app.session5.PendingTag>
            for (storedEntry in existing) {
                if (storedEntry.mode == app.session5.ScreenChangeSource.MANUAL) {
                    val value = storedEntry.providedName
                    if (value != null && !value.isBlank()) {
                        val tag = storedEntry.activityHash
                        val entryTag = entry.activityHash
                        if ((tag == entryTag || tag == 0 || entryTag == 0) && storedEntry.localSessionId == entry.localSessionId) {
                            return
                        }
                    }
                }
            }
        }
        // Removes entries equal on all six fields, and automatic entries that this non-blank
        // manual entry matches by activityHash and localSessionId; the new entry then goes last.
        val iterator = (this.target as ArrayDeque<app.session5.PendingTag>).iterator()
        while (iterator.hasNext()) {
            val iteratorNext = iterator.next()
            // Entries equal on all six fields skip this block and fall through to remove().
            // Unequal ones are removed only in the automatic-versus-manual case checked below.
            if (iteratorNext.activityHash != entry.activityHash || iteratorNext.mode != entry.mode || iteratorNext.source != entry.source || iteratorNext.providedName != entry.providedName || iteratorNext.tagger != entry.tagger || iteratorNext.localSessionId != entry.localSessionId) {
                if (iteratorNext.mode == app.session5.ScreenChangeSource.AUTO && entry.mode == app.session5.ScreenChangeSource.MANUAL) {
                    val value = entry.providedName
                    if (value == null || value.isBlank()) {
                        continue
                    }
                    val tag = iteratorNext.activityHash
                    val entryTag = entry.activityHash
                    // Same matching rule as above: equal hashes or a 0 on either side, plus equal
                    // localSessionId. For example, stored hash 0 and new hash 42 in the same
                    // session match.
                    if (tag != entryTag && tag != 0 && entryTag != 0 || iteratorNext.localSessionId != entry.localSessionId) {
                        continue
                    }
                } else {
                    continue
                }
            }
            iterator.remove()
        }
        (this.target as ArrayDeque<app.session5.PendingTag>).addLast(entry)
    }

    /**
     * Keys and values are lowercased with Locale.ENGLISH so results do not depend on the device
     * locale. A header is left out when any pattern in the target's list finds a match anywhere in
     * its lowercased key. A JSONException leaves that header's object partly filled rather than
     * failing the array.
     */
    fun buildRequestHeaders(headers: okhttp3.Headers): JSONArray {
        val jsonArray = JSONArray()
        for (header in headers) {
            val jsonObject = JSONObject()
            val key = (header.first as String).lowercase(Locale.ENGLISH)
            val value = (header.second as String).lowercase(Locale.ENGLISH)
            try {
                jsonObject.put("key", key)
                jsonObject.put("value", value)
            } catch (e: JSONException) {
            }
            var matchesAny = false
            for (regex in (this.target as ee.n_2).a as ArrayList<Pattern>) {
                if (regex.matcher(key).find(0)) {
                    matchesAny = true
                }
                regex.toString()
            }
            if (!matchesAny) {
                jsonArray.put(jsonObject)
            }
        }
        return jsonArray
    }

    fun buildNetworkLog(request: g9.r_2): JSONObject {
        val requestUrl = request.c as ee.s_2
        // Only the host of the request URL is kept; a malformed URL surfaces as an unchecked
        // RuntimeException.
        val url = try {
            URL(requestUrl.h)
        } catch (e: MalformedURLException) {
            throw RuntimeException(e)
        }
        val urlString = url.host
        val listeners = (this.target as ee.n_2).b.iterator()
        if (listeners.hasNext()) {
            throw a0.a_2.d(listeners)
        }
        val method = request.b as String
        // Only the host, method and lowercased headers come from the request; the other keys get
        // fixed values, -1 or empty.
        val obj = JSONObject()
        try {
            obj.put("protocol", "")
            obj.put("requestUrl", urlString)
            obj.put("httpVerb", method)
            obj.put("httpStatusCode", "-1")
            obj.put("callDurationMs", -1)
            obj.put("responseSizeBytes", -1)
            obj.put("sentRequestAt", -1)
            obj.put("receivedResponseAt", -1)
            obj.put("requestHeaders", buildRequestHeaders(request.d as okhttp3.Headers))
            obj.put("throwableMessage", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj
    }

    fun rotateAndScale(packet: app.session5.FramePacket): app.session5.FramePacket {
        // A packet without a bitmap comes back unchanged, with its state untouched.
        val bitmap = packet.bitmap ?: return packet
        val rotated: Bitmap = if (packet.orientation == 2) {
            val height = bitmap.height
            val width = bitmap.width
            val output = Bitmap.createBitmap(height, width, bitmap.config ?: Bitmap.Config.ARGB_8888)
            val matrix = Matrix()
            // Rotating 90 degrees maps (x, y) to (-y, x), and translating by height brings the
            // result back into view. A 1080 by 1920 source therefore fills a 1920 by 1080 output.
            matrix.setRotate(90f)
            matrix.postTranslate(height.toFloat(), 0f)
            try {
                val canvas = Canvas(output)
                canvas.drawBitmap(bitmap, matrix, null)
                output
            } catch (e: Exception) {
                output.recycle()
                bitmap
            }
        } else {
            bitmap
        }
        val pipelineConfig = target as zb.w9
        val targetWidth = pipelineConfig.b
        val targetHeight = pipelineConfig.c
        val output = when {
            rotated.width == targetWidth && rotated.height == targetHeight -> rotated
            else -> {
                try {
                    // Scales to the config's b by c size; on OutOfMemoryError the rotated bitmap
                    // is used unscaled.
                    Bitmap.createScaledBitmap(rotated, targetWidth, targetHeight, true)
                } catch (e: OutOfMemoryError) {
                    rotated
                }
            }
        }
        // A rotated copy that is neither the source nor the final output is freed here, since
        // nothing else refers to it.
        if (rotated !== bitmap && rotated !== output && !rotated.isRecycled) {
            rotated.recycle()
        }
        return when {
            // When a new bitmap replaces the source, the source goes to a.a_2.Q with its
            // returnToPool and the copy clears returnToPool. When the source is reused, its
            // returnToPool is kept.
            output !== bitmap -> {
                a.a_2.Q(bitmap, packet.returnToPool)
                packet.copy(bitmap = output, state = app.session5.CaptureState.READY_FOR_ENCODING, returnToPool = null)
            }
            else -> packet.copy(bitmap = output, state = app.session5.CaptureState.READY_FOR_ENCODING)
        }
    }
}
