/*
 * An analytics record of one screen change, with optional tagging and occlusion details.
 */
package app.session5

data class ScreenTransition(
    val contextId: Long,
    val screenName: String,
    val rawSessionTimeUs: Long,
    val isUserTagged: Boolean,
    val tagger: String?,
    val occlusion: OcclusionDescriptor?,
    val ignoreGesture: Boolean,
    val occlusionAliases: List<*>
) : Analytics()
