package media

/** Callbacks of a media period: continue loading, and whether it is ready. */
interface MediaPeriodCallback {
    fun onContinueLoading(source: Loadable)
    fun isReady(): Boolean
}
