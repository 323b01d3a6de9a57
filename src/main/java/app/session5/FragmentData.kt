package app.session5

/** A fragment's screen label and the data of its child fragments. */
class FragmentData {
    var label: String? = null
    var children: List<FragmentData> = emptyList()

    // The snapshot's text feeds the screen-name hash, so it lists the labels, not the identity.
    override fun toString(): String = "FragmentData{label=$label, children=$children}"
}
