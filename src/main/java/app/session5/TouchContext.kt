package app.session5

import gc.ScreenActionSnapshot

/**
 * A data class, so two instances with equal fields compare equal.
 */
data class TouchContext(
    val rawSessionTimeUs: Long,
    val screenActionSnapshot: ScreenActionSnapshot
)
