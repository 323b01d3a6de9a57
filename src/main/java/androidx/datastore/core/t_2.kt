package androidx.datastore.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes the data of each data state on to [collector]; a failed read or a closed store throws its
 * error to the collector, and the not-yet-read state is skipped.
 */
class t_2(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (value) {
            is d_2<*> -> collector.emit(value.b)
            is f1_2<*> -> throw value.error
            is b1_2<*> -> throw value.error
            !is q1_2<*> -> collector.emit(value)
        }
    }
}
