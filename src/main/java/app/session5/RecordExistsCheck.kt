package app.session5

/**
 * Function value that is true when the session store holds a screen record for this context id and screen name.
 */
internal object RecordExistsCheck : (Long, String) -> Boolean {
    override fun invoke(appKey: Long, screenName: String): Boolean =
        ServiceContainer.instance.sessionStore.findRecord(appKey, screenName) != null
}
