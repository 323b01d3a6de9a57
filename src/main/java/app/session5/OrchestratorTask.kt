package app.session5

/**
 * Work run on the [CancelOrchestrator]'s executor. Kind 4 writes the pending session statuses to
 * the session registry: the one of [localSessionId], or all of them when it is null.
 */
class OrchestratorTask(
    private val orchestrator: CancelOrchestrator,
    private val localSessionId: String?,
    private val kind: Int
) : Runnable {
    constructor(orchestrator: CancelOrchestrator, kind: Int) : this(orchestrator, null, kind)

    override fun run() {
        when (kind) {
            4 -> {
                val pending = orchestrator.a.statuses
                val ids = if (localSessionId != null) listOf(localSessionId) else pending.keys.toList()
                val registry = App.getInstance().getKeyValueCache()
                for (id in ids) {
                    val status = pending.remove(id) ?: continue
                    registry.setState(id, status)
                }
            }
        }
    }
}
