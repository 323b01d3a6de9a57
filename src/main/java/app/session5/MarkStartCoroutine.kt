package app.session5

import com.uxcam.screenaction.log.Verbose

/** A start that failed after verification: the repository's start flags are cleared so a later start can run. */
internal class MarkStartCoroutine(private val controller: SessionManager3, private val label: String) {
    suspend fun execute() {
        Verbose.debugD({ "$label: ${controller.lifecycle.stateFlow.value}" }, Verbose.LogTag.SESSION)
        val repository = ServiceContainer.getInstance().getSessionRepository()
        repository.initialized.set(false)
        repository.isReady = false
    }
}
