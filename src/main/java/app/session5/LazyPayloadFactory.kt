/*
 * Each invoke creates a new PendingPayloads from the uploader's context.
 */
package app.session5

internal class LazyPayloadFactory(private val uploader: SessionUploader2) : () -> PendingPayloads {
    override fun invoke(): PendingPayloads {
        return PendingPayloads(uploader.context)
    }
}
