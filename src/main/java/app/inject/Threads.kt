package app.inject

import android.os.Looper

object Threads {
    /** Throws unless called on the main thread. */
    @JvmStatic
    fun checkMainThread() {
        require(Looper.myLooper() == Looper.getMainLooper()) {
            "You must call this method on the main thread"
        }
    }
}
