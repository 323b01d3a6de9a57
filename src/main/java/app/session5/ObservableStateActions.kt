package app.session5

/** A verified session was launched for [scope] (its app key): the state now holds its result. */
internal fun ObservableState.launchSession(scope: String?, verifiedSettings: Any?, result: Any?) {
    stateFlow.value = result
}

/** A start for [scope] failed for [reason]: the state now holds the failure. */
internal fun ObservableState.recordFailure(scope: String?, reason: String, result: Any?) {
    stateFlow.value = result
}
