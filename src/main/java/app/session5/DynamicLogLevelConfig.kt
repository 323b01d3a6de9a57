package app.session5

import com.uxcam.screenaction.log.Verbose.LogLevel

/**
 * Dynamic Log Level Configuration
 */
data class DynamicLogLevelConfig(
    val softLimitBytes: Long = 1_000_000,      // 1 MB
    val hardLimitBytes: Long = 1_200_000,      // 1.2 MB
    val thresholds: List<Pair<Int, LogLevel>> = listOf(
        0 to LogLevel.DEBUG,
        100 to LogLevel.INFO,
        110 to LogLevel.WARNING,
        120 to LogLevel.ERROR
    )
)
