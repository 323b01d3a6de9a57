package app.session5

import java.util.ArrayList

/**
 * Equality includes the mutable effects list, so changing its contents changes equals and
 * hashCode.
 */
internal data class LifecycleTransition(
    val state: SessionKey,
    val effects: ArrayList<Any>,
    val epoch: Long
)
