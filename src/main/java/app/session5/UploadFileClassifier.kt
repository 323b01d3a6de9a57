package app.session5

import java.util.Locale

/**
 * Classifies a session output file for upload based on its naming convention.
 */
object UploadFileClassifier {

    /**
     * Classify a file by name, throwing on unknown files.
     */
    @JvmStatic
    fun classify(fileName: String): FileType {
        // The enum's own matchers are checked first, so they take precedence over the name rules
        // below.
        val matched = FileType.values().firstOrNull { it.matches(fileName) }
        if (matched != null) {
            return matched
        }
        // Locale.ROOT keeps the lowercasing the same on every device locale, so "Data_1.ZIP" still
        // classifies as DATA.
        val lowerName = fileName.lowercase(Locale.ROOT)
        if (lowerName.startsWith("data") && lowerName.endsWith(".zip")) {
            return FileType.DATA
        }
        if (lowerName.startsWith("video") && lowerName.endsWith(".zip")) {
            return FileType.VIDEO
        }
        if (lowerName == "bundle.zip".lowercase(Locale.ROOT)) {
            return FileType.BUNDLE
        }
        if (lowerName == "UXCamDebugLog.log".lowercase(Locale.ROOT)) {
            return FileType.DEBUG_LOG
        }
        // Any name that fails the checks above and does not start with "icon" throws.
        if (!lowerName.startsWith("icon")) {
            throw Exception("Unknown UXCam File, $fileName")
        }
        return FileType.ICON
    }
}
