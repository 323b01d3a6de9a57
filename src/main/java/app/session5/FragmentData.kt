package app.session5

/** A fragment's screen label and the data of its child fragments. */
class FragmentData {
    var label: String? = null
    var children: List<FragmentData> = emptyList()
}
