/*
 * Groups lifecycle state, short-break state, cancel intent and an epoch into one data class value.
 */
package app.session5

data class LifecycleSnapshot(
    val state: LifecycleState,
    val shortBreakState: ShortBreakState,
    val cancelIntent: Analytics,
    val epoch: Long
)
