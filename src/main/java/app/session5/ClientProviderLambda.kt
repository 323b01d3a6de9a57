/*
 * Builds a fresh SessionInfoProvider on each call from the uploader's context and its appConfig
 * cast to ServiceContainer.
 */
package app.session5

import util.FileUtils as Closer

class ClientProviderLambda(private val provider: SessionUploader2) :
    () -> SessionInfoProvider {
    override fun invoke(): SessionInfoProvider {
        // A missing clock holder falls back to a new SessionHelper, and a null root URL makes the
        // call throw.
        val clockHolder = (provider.appConfig as ServiceContainer).getClockHolder() ?: SessionHelper()
        return SessionInfoProvider(
            provider.context,
            (provider.appConfig as ServiceContainer).getAppContextHolder(),
            clockHolder,
            Closer.getRootUrl(true)!!
        )
    }
}
