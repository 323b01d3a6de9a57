/*
 * Clears the receiver's touchStates while synchronized on that same collection.
 */
package app.session5

class GestureRefClearer(
    private val receiver: GestureHandler
) : Function0<Unit> {
    override fun invoke() {
        synchronized(receiver.touchStates) {
            receiver.touchStates.clear()
        }
    }
}
