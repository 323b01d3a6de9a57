package androidx.datastore.core

import kotlinx.coroutines.flow.FlowCollector

/** Passes the data of each data state on to [collector]; other states are not data. */
class t_2(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is d_2<*>) collector.emit(value.b) else if (value !is q1_2<*>) collector.emit(value)
    }
}
