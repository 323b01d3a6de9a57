package app.session5

/** Result of SessionHelper.parseFilters: the number of skipped entries and the accepted rules. */
data class FilterSet(val skipped: Int, val criteria: List<Criterion>)

internal data class FilterParsed(val filter: Criterion) : Analytics()

internal data class FilterRejected(val reason: String) : Analytics()
