/*
 * Provides static view and APK helpers plus several interface implementations. collectViewValue
 * fills capture state from a view's type, and collectOcclusionViews wraps collectEditableViews,
 * which walks the view tree depth-first, gathers sensitive EditText fields and stops at 100. It
 * also adds each call's time and count to shared counters. The APK helpers share getApkPaths,
 * which lists the main APK before any splits; findNativeLibrary and listNativeLibAbis open each
 * path as a ZipFile. kind chooses between KeyAgreement and Mac in getCryptoInstance.
 */
package app.support

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import androidx.core.widget.g_2
import androidx.fragment.app.i1_2
import ec.ViewState
import app.digest.DigestWrapper
import app.events.EventSink
import app.filters.ViewFilter
import app.hooks.DataHook
import app.hooks.TaskHook
import com.google.android.material.shape.ShapePath as FeatureFlags2
import app.nativelib.NativeLibResult
import app.runtime.SessionSource
import app.semantics.TextWatcherAdapter
import app.session.SessionManager
import app.sessionapi.Session
import app.sessionapi.SessionFactory
import app.sessioncore.SessionConfig
import app.sessioncore.SessionImpl
import app.sessioncore.SessionListener
import app.sessioncore.SessionMode
import com.mobile.auth.gatewayauth.CustomInterface
import com.uxcam.screenaction.models.UXCamView
import com.uxcam.screenshot.viewocclusion.h_2
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import occlusion.OcclusionManager
import org.json.JSONArray

/** Mixed helper class for SDK support code. */
open class SdkUtils(@JvmField val kind: Int) : SessionSource, CustomInterface, SessionListener, g_2, EventSink, DataHook, ViewFilter, TaskHook, SessionFactory {

    /**
     * Both arguments are ignored and the instance always gets kind 2, so getCryptoInstance returns
     * Mac objects.
     */
    constructor(result: NativeLibResult, owner: i1_2) : this(2)

    companion object {
        @JvmField
        var instance: SdkUtils? = null

        // Walks getSuperclass to the root, drops the direct superclass and the last entry (the
        // class with no superclass), then returns at most four names, nearest first. For example,
        // C extends B extends A extends Object gives [B, A, Object], then [A, Object], then [A],
        // so the result is ["A"].
        @JvmStatic
        fun superclassNames(javaClass: Class<out Any>): JSONArray {
            var currentClass: Class<*> = javaClass
            val superclassList = ArrayList<Class<*>>()
            while (currentClass.superclass != null) {
                currentClass = currentClass.superclass
                superclassList.add(currentClass)
            }
            superclassList.removeAt(0)
            if (superclassList.isNotEmpty()) {
                superclassList.removeAt(superclassList.size - 1)
            }
            val superclassNames = JSONArray()
            // The return inside the forEach lambda is a non-local return from superclassNames, so
            // reaching a fifth element ends the walk.
            var maxCount = 0
            superclassList.forEach { superclass: Class<*> ->
                if (maxCount < 4) {
                    superclassNames.put(superclass.name)
                    maxCount++
                } else {
                    return superclassNames
                }
            }
            return superclassNames
        }

        /** Builds the default capture state for a view. */
        @JvmStatic
        fun collectViewValue(view: View, state: ViewState) {
            // Types are tried in order and only the first match is handled, so a view matching
            // none is left unchanged. An EditText gets a TextWatcherAdapter bound to state instead
            // of a value read now.
            if (view is EditText) {
                view.addTextChangedListener(TextWatcherAdapter(state, 0))
            } else if (view is CompoundButton) {
                state.value = if (view.isChecked) "on" else "off"
            } else if (view is SeekBar) {
                state.value = view.progress.toString()
            } else if (view is ImageView) {
                state.putAttribute(view.contentDescription, "content_desc")
            } else if (view is ViewGroup) {
                // Scroll offsets are recorded only when a UXCamView built with an empty Rect
                // reports the group as scrollable.
                val scrollable = UXCamView(view, Rect()).isScrollable
                if (scrollable) {
                    state.putAttribute(view.scrollX, "scroll_x")
                    state.putAttribute(view.scrollY, "scroll_y")
                }
            }
        }

        /** Closes the stream and ignores failures. */
        @JvmStatic
        fun closeQuietly(c: Closeable?) {
            // A null argument is a no-op, and any exception from close other than IOException
            // still propagates.
            if (c != null) {
                try {
                    c.close()
                } catch (ioe: IOException) {
                    // Ignored
                }
            }
        }

        // Adds EditTexts depth-first, in child order, and returns true once views holds 100; each
        // recursive caller passes that straight up to stop the whole walk. With showDebugValues
        // true every EditText is added. Otherwise a field is added if it masks its text, has a
        // password input type, or (API 26+) carries a card or OTP autofill hint.
        @JvmStatic
        fun collectEditableViews(parent: ViewGroup, showDebugValues: Boolean, views: LinkedHashSet<View?>): Boolean {
            // A set that is already full on entry ends the walk before any child is visited.
            if (views.size >= 100) {
                return true
            }
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                if (child is ViewGroup) {
                    if (collectEditableViews(child, showDebugValues, views)) {
                        return true
                    }
                } else if (child is EditText) {
                    if (!showDebugValues && child.transformationMethod !is PasswordTransformationMethod) {
                        val inputType = child.inputType
                        // Splits inputType into class bits (mask 15) and variation bits (mask
                        // 4080). For example, 129 gives class 1 and variation 128, which counts as
                        // password input.
                        val inputClass = inputType and 15
                        val variation = inputType and 4080
                        val isPasswordInput = (inputClass == 1 && (variation == 128 || variation == 144 || variation == 224)) ||
                            (inputClass == 2 && variation == 16)
                        if (!isPasswordInput) {
                            // Other fields are only kept when an autofill hint marks card data or a one-time code
                            if (Build.VERSION.SDK_INT < 26) {
                                continue
                            }
                            // Fields without autofill hints are skipped.
                            val hints = child.autofillHints ?: continue
                            val sensitive = hints.any { it: String ->
                                val lowercase: String = it.lowercase()
                                // Card hints must match exactly and case-sensitively, while "otp"
                                // is found anywhere in the lowercased hint, for example in
                                // "smsOTPCode".
                                when (it) {
                                    "creditCardNumber", "creditCardSecurityCode", "creditCardExpirationDate",
                                    "creditCardExpirationMonth", "creditCardExpirationYear" -> return@any true
                                }
                                if (lowercase.contains("otp")) {
                                    return@any true
                                }
                                return@any false
                            }
                            if (!sensitive) {
                                continue
                            }
                        }
                    }
                    // The LinkedHashSet keeps traversal order and ignores a view already present,
                    // so a duplicate does not count toward the cap.
                    views.add(child)
                    if (views.size >= 100) {
                        return true
                    }
                }
            }
            return false
        }

        // Searches each APK, main first, for lib, abi and libName joined by File.separatorChar,
        // trying the ABIs in the given order. For example, abis [arm64-v8a, armeabi-v7a] check
        // lib/arm64-v8a/libName before lib/armeabi-v7a/libName. The first hit returns a
        // NativeLibResult holding the still-open ZipFile and its entry, which the caller must
        // close. The result is null when no APK has the library.
        @JvmStatic
        fun findNativeLibrary(
            context: Context,
            abis: Array<String>,
            libName: String,
            manager: SessionManager,
        ): NativeLibResult? {
            val apkFiles = getApkPaths(context)
            for (apkFile in apkFiles) {
                var src: ZipFile? = null
                // Try opening the APK several times
                for (t in 0..4) {
                    try {
                        src = ZipFile(File(apkFile), ZipFile.OPEN_READ)
                        break
                    } catch (tx: IOException) {
                        // gobble
                    }
                }
                if (src != null) {
                    // Scan the APK entries several times
                    for (t in 0..4) {
                        // For each ABI
                        for (abi in abis) {
                            // The entry name is rebuilt and logged through manager before every
                            // lookup.
                            val entryName = "lib" + File.separatorChar + abi + File.separatorChar + libName
                            manager.logFormatted("Looking for %s in APK %s...", entryName, apkFile)
                            val entry = src.getEntry(entryName)
                            if (entry != null) {
                                // Here the library is found!
                                val result = NativeLibResult(22, false)
                                result.zipFile = src
                                result.entry = entry
                                return result
                            }
                        }
                    }

                    // Clean up
                    try {
                        // Reached only when no ABI matched; on a match the archive stays open
                        // inside the result.
                        src.close()
                    } catch (ignored: IOException) {
                    }
                }
            }

            // The library was not found in any of the APKs
            return null
        }

        @JvmStatic
        fun listNativeLibAbis(context: Context, libName: String): Array<String> {
            // Captures the directory between lib and libName, so an entry lib/x86/libName yields
            // x86.
            val entryPattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libName)
            // A HashSet merges ABIs found in several APKs, so each appears once and the returned
            // order is not defined.
            val abis = HashSet<String>()
            val allApks = getApkPaths(context)
            for (apk in allApks) {
                // Try opening the APK.
                val src: ZipFile
                // Each APK is opened only once here; one that fails to open is skipped.
                try {
                    src = ZipFile(File(apk), ZipFile.OPEN_READ)
                } catch (tx: IOException) {
                    // Gobble, try next APK
                    continue
                }
                val entries = src.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val matcher = entryPattern.matcher(entry.name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1))
                    }
                }
                closeQuietly(src)
            }
            return abis.toTypedArray()
        }

        @JvmStatic
        fun getApkPaths(context: Context): Array<String?> {
            // With two split APKs the result has three paths: sourceDir at index 0 and the splits
            // at 1 and 2. With null or empty splits it holds sourceDir alone.
            val appInfo = context.applicationInfo
            val splitSourceDirs = appInfo.splitSourceDirs

            // The main APK comes first, followed by any split APKs
            if (splitSourceDirs != null && splitSourceDirs.isNotEmpty()) {
                val apkPaths = arrayOfNulls<String>(1 + splitSourceDirs.size)
                apkPaths[0] = appInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, apkPaths, 1, splitSourceDirs.size)
                return apkPaths
            }
            return arrayOf(appInfo.sourceDir)
        }
    }

    private fun setupContext(context: Context) {
    }

    private fun tearDownContext(context: Context) {
    }

    /**
     * Both factories build a SessionImpl; the default one uses SessionMode.DEFAULT and no config.
     */
    override fun defaultSession(): Session {
        return SessionImpl(SessionMode.DEFAULT, null)
    }

    override fun createSession(mode: SessionMode, config: SessionConfig?): Session {
        return SessionImpl(mode, config)
    }

    override fun reset() {
    }

    /**
     * kind 21 yields a KeyAgreement and every other kind a Mac, both via JCA getInstance. A null
     * provider searches the installed providers, and an unknown name raises
     * NoSuchAlgorithmException.
     */
    override fun getCryptoInstance(name: String, provider: Provider?): Any {
        when (kind) {
            21 -> {
                return if (provider == null) {
                    KeyAgreement.getInstance(name)
                } else {
                    KeyAgreement.getInstance(name, provider)
                }
            }
            else -> {
                return if (provider == null) {
                    Mac.getInstance(name)
                } else {
                    Mac.getInstance(name, provider)
                }
            }
        }
    }

    open fun isFlagged(): Boolean {
        // True only when this object is a FlaggedSdkUtils.
        return this is FlaggedSdkUtils
    }

    override fun reportError(type: Int, exception: Serializable?) {
        // Types other than 6, 7 and 8 return at once. For those three, the cast throws
        // ClassCastException unless exception is null or a Throwable.
        if (type != 6 && type != 7 && type != 8) {
            return
        } else {
            exception as Throwable?
        }
    }

    /**
     * Throws ClassCastException when list is not a MutableList.
     */
    override fun clearList(list: Any) {
        (list as MutableList<*>).clear()
    }

    override fun createDigest(): Any {
        // The checked NoSuchAlgorithmException is rethrown inside a RuntimeException, so callers
        // need not handle it.
        try {
            return DigestWrapper(MessageDigest.getInstance("SHA-256"))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }

    open fun setOffset(x: Float, y: Float, z: Float, bias: FeatureFlags2) {
        // Extends bias with a line from its current point to (x, 0).
        bias.lineTo(x, 0.0f)
    }

    /**
     * Creates one shared OcclusionManager, stored in OcclusionManager.instance, with
     * double-checked locking on this SdkUtils object. The second read inside the lock stops a
     * duplicate when two callers both saw null.
     */
    open fun getSharedInstance(): OcclusionManager {
        var shared = OcclusionManager.instance
        if (shared != null) {
            return shared
        }
        synchronized(this@SdkUtils) {
            shared = OcclusionManager.instance
            if (shared == null) {
                shared = OcclusionManager()
                OcclusionManager.instance = shared
            }
            return shared!!
        }
    }

    override fun onClick(context: Context) {
    }

    /**
     * Times collectEditableViews over contentView, passing selectedSessionOnly as its
     * showDebugValues flag, and returns at most 100 views in depth-first order.
     */
    open fun collectOcclusionViews(contentView: ViewGroup, selectedSessionOnly: Boolean): LinkedHashSet<View?> {
        val startTime = System.currentTimeMillis()
        val views = LinkedHashSet<View?>()
        val reachedLimit = collectEditableViews(contentView, selectedSessionOnly, views)
        val durationMs = System.currentTimeMillis() - startTime
        val count = views.size

        // Update stats
        h_2.a.incrementAndGet()
        // Each call adds one to h_2.a, its elapsed milliseconds to h_2.b and its view count to
        // h_2.d.
        h_2.b.addAndGet(durationMs)
        h_2.d.addAndGet(count)

        // Every hundredth call divides the totals by the call count, dropping remainders. For
        // example, 200 calls totalling 1000 ms give an avgDuration of 5.
        if (h_2.a.get() % 100 == 0) {
            val totalCalls = h_2.a.get()
            if (totalCalls != 0) {
                val avgDuration = h_2.b.get() / totalCalls
                val avgViewCount = h_2.d.get() / totalCalls
                val avgHierarchyDepth = if (totalCalls > 0) h_2.c.get() / totalCalls else 0
                val avgNodeCount = if (totalCalls > 0) h_2.f.get() / totalCalls else 0
                val avgLeafCount = if (totalCalls > 0) h_2.e.get() / totalCalls else 0
                // h_2.h is clamped to at least 1, so the two divisions below never divide by zero.
                val safeLatestDepth = if (h_2.h.get() < 1) 1 else h_2.h.get()
                val avgIter = h_2.i.get() / safeLatestDepth
                val avgDepth = h_2.g.get() / safeLatestDepth
                if (h_2.j.get() > 0) {
                    h_2.k.get()
                    h_2.j.get()
                }
            }
        }

        if (reachedLimit) {
            views.size
        }
        return views
    }
}
