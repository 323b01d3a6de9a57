package kotlinx.coroutines.flow.internal

/** The marker a state flow stores for null. */
object c_2 {
    @JvmField
    val b: Any = Any()
}
