package app.session5

class StateSnapshotProvider(
    private val uploader: SessionUploader2
) : Function0<Any?> {
    override fun invoke(): Any? {
        return VerificationManager(
            uploader.source,
            uploader.app.value.getAppContextHolder(),
            uploader.app.value.getClockHolder() ?: SessionHelper(0),
            uploader.store.value,
            uploader.registry.value
        )
    }
}
