/*
 * Adapts a ClearAllReceiver to ClearAllInvoker, forwarding each invoke to clearAll.
 */
package app.session5

internal class ClearAllReference(private val receiver: ClearAllReceiver) : ClearAllInvoker {
    override fun invoke() {
        receiver.clearAll()
    }
}
