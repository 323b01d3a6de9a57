package kotlinx.coroutines

/**
 * The dispatcher session stop work runs on.
 */
object l0_2 {
    @JvmField
    val a: CoroutineDispatcher = Dispatchers.Default
}
