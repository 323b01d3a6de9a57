package app.runtime

/** A pending fragment capture: the payload builder it reports to, the fragment, and its busy flag. */
class FragmentCaptureTask(@JvmField val payloadBuilder: Any?) {
    @JvmField
    var fragment: Any? = null

    @JvmField
    var inProgress = false
}
