package app.session5

/**
 * Outcome of dispatching a tag: the dispatch result, the accepted tag if any,
 * and whether the delivered tag is stale.
 */
data class TagDispatchResult(
    val result: Analytics,
    val acceptedTag: ScreenTagDecision?,
    val isStale: Boolean
)
