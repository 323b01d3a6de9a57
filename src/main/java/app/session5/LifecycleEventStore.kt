package app.session5

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The transitions of the session lifecycle, in order.
 */
class LifecycleEventStore {
    internal val transitions = CopyOnWriteArrayList<LifecycleTransition>()
}
