package app.session5

/** Resolution effect of a fragment-based screen name. */
class FragmentMarker private constructor() : Analytics() {
    companion object {
        @JvmField
        val ENABLED = FragmentMarker()
    }
}
