package zb

/** The stop-task hook that cleanup reports to while activity data is held. */
object w_2 {
    @JvmField
    var a: Runnable? = null
}
