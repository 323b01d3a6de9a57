package app.session5

/**
 * Function value that is true when the repository holds a record for this app key and screen name.
 */
internal object RecordExistsCheck : (Long, String) -> Boolean {
    override fun invoke(appKey: Long, screenName: String): Boolean =
        ServiceContainer.instance.repositoryHolder.findRecord(appKey, screenName) != null
}
