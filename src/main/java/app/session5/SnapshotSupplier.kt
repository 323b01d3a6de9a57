/*
 * Each call builds a new VerificationSnapshot from the manager's current context, network client,
 * both stores and uploader.
 */
package app.session5

internal class SnapshotSupplier(private val source: VerificationManager) : () -> VerificationSnapshot {
    override operator fun invoke(): VerificationSnapshot {
        val manager = source
        return VerificationSnapshot(manager.context, manager.networkClient, manager.primaryStore, manager.fallbackStore, manager.uploader)
    }
}
