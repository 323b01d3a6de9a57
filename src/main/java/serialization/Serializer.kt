package serialization

/** The container's serializer; `kind` picks its role (23: session files, 25: the shared one). */
class Serializer(@JvmField val kind: Int) {
    /** Kind 23: the uploader the session files are handed to, built on first use. */
    val delegate: Any? by lazy {
        when (kind) {
            23 -> app.session5.AuxiliaryFileUploader(app.session5.HttpUploader(), app.session5.SessionConfigHolder(), null)
            else -> null
        }
    }
}
