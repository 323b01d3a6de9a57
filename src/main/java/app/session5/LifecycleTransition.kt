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
) {
    /** The effects the dispatching caller acts on, in order. */
    val events: ArrayList<Any> get() = effects
}
