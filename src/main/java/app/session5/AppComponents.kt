package app.session5

import android.app.Activity
import android.content.Context
import android.util.Base64
import app.runtime.KeyCipherHolder
import java.lang.ref.WeakReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import util.FileUtils

/**
 * Base of the cancel results (SkippedResult, AlreadyInProgress); its statics fold fields into a
 * data-class hash: (hash + field hash) * 31.
 */
abstract class AppComponents {
    companion object {
        @JvmStatic
        fun hashInt(value: Int, hash: Int): Int = (hash + Integer.hashCode(value)) * 31

        @JvmStatic
        fun hashBoolean(hash: Int, value: Boolean): Int = (hash + java.lang.Boolean.hashCode(value)) * 31

        @JvmStatic
        fun hashLong(hash: Int, value: Long): Int = (hash + java.lang.Long.hashCode(value)) * 31

        /** A realtime reading paired with the session time at that moment. */
        fun createTimedValue(realtimeNanos: Long, sessionMs: Long?): Pair<Long, Long?> = realtimeNanos to sessionMs

        /** Null-safe equality of two values (session ids). */
        @JvmStatic
        fun areEqual(a: Any?, b: Any?): Boolean = a == b

        @JvmStatic
        fun matchesSessionId(a: Any?, b: Any?): Boolean = areEqual(a, b)

        /** Local id of the session recording now, or null. */
        @JvmStatic
        fun currentSessionId(): String? = SessionLifecycleManager.instance?.state?.value?.sessionId()

        /** The session id that upload recovery leaves alone: the one recording now. */
        @JvmStatic
        fun reservedName(): String? = currentSessionId()

        /** Recovery video types: 1 = raw H.264, 2 = MP4, 3 = zip. */
        @JvmField
        val videoTypes = intArrayOf(1, 2, 3)

        /** The tracker of the files handed to an upload (the one RecordingPaths keeps). */
        @JvmStatic
        fun fileTracker(): FilePathTracker = RecordingPaths.getFileTracker()

        /**
         * The app keys verified on this device (RecordingUtils.storeAppKeys writes them comma-joined,
         * AES/GCM-encrypted when an IV is stored beside them).
         */
        @JvmStatic
        fun storedAppKeys(): ArrayList<String> {
            val context = FileUtils.getContext() ?: return ArrayList()
            val preferences = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            var keys = preferences.getString("UXCam_AppKeys", null) ?: return ArrayList()
            val iv = preferences.getString("UXCam_AppKeys_iv", "") ?: ""
            if (iv.isNotEmpty()) {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, KeyCipherHolder(6).buildKey(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
                keys = String(cipher.doFinal(Base64.decode(keys, Base64.DEFAULT)), Charsets.UTF_8)
            }
            return keys.split(",").filter { it.isNotEmpty() }.toCollection(ArrayList())
        }

        /** The session's tracker is registered after the activity came up: it sees that activity now. */
        @JvmStatic
        fun attachTracker(tracker: ActivityLifecycleTracker2, activity: Activity) {
            tracker.onActivityCreated(activity, null)
            tracker.onActivityResumed(activity)
        }

        @JvmStatic
        fun registerActivityTracker(tracker: ActivityLifecycleTracker2, activity: Activity) = attachTracker(tracker, activity)

        /** A resumed activity becomes the current one and waits in the repository until it pauses. */
        @JvmStatic
        fun handleResumed(tracker: ActivityLifecycleTracker2, activity: Activity) {
            val seen = tracker.sessionRepository.pendingEvents.any { it.get() === activity }
            FileUtils.currentActivity = WeakReference(activity)
            tracker.sessionRepository.activityRef = WeakReference(activity)
            tracker.sessionRepository.pendingEvents.add(WeakReference(activity))
            // An activity resumed while a session runs gets the session's per-activity setup (window
            // wrapper, gesture detectors, tags); one already seen in this resume (the setup hands it
            // back here through attachTracker) is not set up again.
            if (!seen && tracker.sessionRepository.active) {
                ServiceContainer.getInstance().getDeferredStartup().onActivityAvailable(activity)
            }
        }

        /** The bitmap as an RGB picture: blue, green, red per pixel, the layout YuvConverter reads. */
        @JvmStatic
        fun convertBitmap(bitmap: android.graphics.Bitmap): com.google.android.material.textfield.k_2 {
            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            val picture = com.google.android.material.textfield.k_2.b(width, height, ColorFormat.RGB)
            val rgb = (picture.d as Array<IntArray>)[0]
            for (i in pixels.indices) {
                val color = pixels[i]
                rgb[i * 3] = color and 0xFF
                rgb[i * 3 + 1] = (color shr 8) and 0xFF
                rgb[i * 3 + 2] = (color shr 16) and 0xFF
            }
            return picture
        }
    }
}
