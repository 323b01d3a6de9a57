package app.session5

import android.content.Context

/** What the verification manager is built from: the context and the lazily made collaborators. */
class VerificationSources(
    val source: Context,
    val app: Lazy<ServiceContainer>,
    val store: Lazy<SessionHelper>,
    val registry: Lazy<SessionInfoProvider>,
)

class StateSnapshotProvider(
    private val uploader: VerificationSources
) : Function0<Any?> {
    override fun invoke(): Any? {
        return VerificationManager(
            uploader.source,
            uploader.app.value.getConfigHolder(),
            uploader.app.value.getClockHolder() ?: SessionHelper(0),
            uploader.store.value,
            contextBuilder = uploader.registry.value
        )
    }
}
