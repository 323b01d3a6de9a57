/*
 * Adds the file's extension to the form's "key" value when that value has no dot. For example, key
 * "photo" with file "a.jpg" becomes "photo.jpg". A missing key, or a file with no extension,
 * leaves the map unchanged.
 */
package app.session5

import java.io.File

internal object FormFileKeyAppender : (MutableMap<String, String>, File) -> Unit {
    override fun invoke(formFields: MutableMap<String, String>, file: File) {
        val keyValue = formFields["key"]
        if (keyValue != null && !keyValue.contains('.')) {
            val extension = file.extension
            if (extension.isNotEmpty()) {
                formFields["key"] = "$keyValue.$extension"
            }
        }
    }
}
