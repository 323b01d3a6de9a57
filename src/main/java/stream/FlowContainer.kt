package stream

import kotlinx.coroutines.flow.FlowCollector

/** A flow source that emits into the given collector. */
interface FlowContainer {
    suspend fun collect(collector: FlowCollector<Any?>)
}
