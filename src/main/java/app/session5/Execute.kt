/*
 * Session command that pairs a local session id with a describable stop plan.
 */
package app.session5

internal data class Execute(
    val localSessionId: String,
    val stopPlan: Describable
) : SessionCommand()
