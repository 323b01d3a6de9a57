/*
 * Holds a context id, current and previous screen names, an optional descriptor and aliases.
 */
package app.session5

internal data class ResolvedOcclusionContext(
    val contextId: Long,
    val currentScreenName: String,
    val previousScreenName: String?,
    val descriptor: OcclusionDescriptor?,
    val aliases: List<String>
)
