/*
 * Builds a SessionManager3 from the SessionManager's shared state, creating its collaborators
 * fresh on each call. The info provider is built first because VerificationManager takes it as its
 * context builder.
 */
package app.session5

import util.FileUtils

internal class SessionServiceFactory(
    private val state: SessionManager,
) : () -> SessionManager3 {
    override fun invoke(): SessionManager3 {
        // Throws if the application is not yet set, and likewise below if the root URL is null.
        val application = state.application!!
        val infoProvider = SessionInfoProvider(
            application,
            state.configRepository,
            state.store,
            FileUtils.getRootUrl(true)!!,
        )
        val verificationManager = VerificationManager(
            application,
            state.configRepository,
            state.store,
            contextBuilder = infoProvider,
        )
        val networkStore = NetworkStore(
            application, ServiceContainer.getInstance().syncManager(), state.errorReporter
        )
        val localSessionStore = KeyValueCache(application)
        val tokenMappingManager = CancelMappingStore(localSessionStore)
        // Both mapping stores wrap the same KeyValueCache instance but are distinct objects.
        val cancelMappingStore = CancelMappingStore(localSessionStore)
        val components = ServiceContainer.getInstance()
        // Reuses the container's ObservableState, or creates and registers one so that later calls
        // share it.
        val observableState = components.observableState ?: ObservableState().also {
            components.observableState = it
        }
        return SessionManager3(
            application,
            verificationManager,
            networkStore,
            state.sessionState,
            state.configRepository,
            infoProvider,
            tokenMappingManager,
            observableState,
            state.stateGuard,
            cancelMappingStore,
            state.errorReporter,
            state.coroutineScope,
        )
    }
}
