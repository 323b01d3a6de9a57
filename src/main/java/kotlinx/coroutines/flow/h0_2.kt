package kotlinx.coroutines.flow

/** The observable state's flow: the latest value, replayed to every collector. */
class h0_2 {
    val flow = MutableStateFlow<Any?>(null)

    var value: Any?
        get() = flow.value
        set(value) {
            flow.value = value
        }
}
