package app.session5

/** The kinds of file a session folder holds, told apart by the start of the file name. */
enum class FileType(private val namePrefix: String) {
    DATA("data"),
    VIDEO("video"),
    ICON("icon"),
    DEBUG_LOG("UXCamDebugLog.log"),
    BUNDLE("bundle.zip");

    fun matches(fileName: String): Boolean = fileName.startsWith(namePrefix)

    companion object {
        /** Throws for a name of none of the kinds. */
        @JvmStatic
        fun lookup(name: String): FileType = UploadFileClassifier.classify(name)
    }
}
