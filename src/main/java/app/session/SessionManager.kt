package app.session

/** Two strings held in slots 0 and 1 (RecordingUtils.newStringPair). */
class SessionManager(private val kind: Int) {
    private val strings = arrayOfNulls<String>(2)

    fun writeBitString(value: String, index: Int) {
        strings[index] = value
    }
}
