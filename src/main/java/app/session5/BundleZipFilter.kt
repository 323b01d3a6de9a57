/*
 * File predicate that accepts only files named exactly bundle.zip, with case-sensitive matching.
 */
package app.session5

import java.io.File

internal object BundleZipFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.name == "bundle.zip"
    }
}
