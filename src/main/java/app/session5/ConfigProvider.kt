/*
 * Each call builds a new JobSlot from the owner's screenRecordConfig.slotSource.
 */
package app.session5

internal class ConfigProvider(private val owner: ServiceContainer) : () -> JobSlot {
    override fun invoke() = JobSlot(owner.screenRecordConfig.slotSource)
}
