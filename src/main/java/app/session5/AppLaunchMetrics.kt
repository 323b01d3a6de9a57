/*
 * Holds mutable launch timings, defaulting to 0, and a start type, defaulting to null; toMap
 * exposes them under keys named like the properties.
 */
package app.session5

/**
 * Metrics collected during the app launch lifecycle.
 */
internal data class AppLaunchMetrics(
    @JvmField var timeToStart: Long = 0L,
    @JvmField var timeToInitialDisplay: Long = 0L,
    @JvmField var timeToInteractive: Long = 0L,
    @JvmField var startType: String? = null
) {
    /**
     * A null startType stays in the map as a null value.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "startType" to startType,
            "timeToStart" to timeToStart,
            "timeToInitialDisplay" to timeToInitialDisplay,
            "timeToInteractive" to timeToInteractive
        )
    }
}
