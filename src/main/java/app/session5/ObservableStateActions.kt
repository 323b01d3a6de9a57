package app.session5

/**
 * A verified session was launched for [scope] (its app key): the state now holds its result, and the
 * recording takes video only when its [verifiedSettings] enable recording.
 */
internal fun ObservableState.launchSession(scope: String?, verifiedSettings: Any?, result: Any?) {
    (verifiedSettings as? VerifiedSettings)?.let { App.getInstance().recordingSettings.videoEnabled = it.recordingEnabled }
    stateFlow.value = result
}

/** A start for [scope] failed for [reason]: the state now holds the failure. */
internal fun ObservableState.recordFailure(scope: String?, reason: String, result: Any?) {
    stateFlow.value = result
}
