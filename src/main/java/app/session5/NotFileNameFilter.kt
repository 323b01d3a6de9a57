/*
 * Accepts every name except the exact, case-sensitive string "file".
 */
package app.session5

object NotFileNameFilter : (String) -> Boolean {
    override fun invoke(fileName: String): Boolean {
        return fileName != "file"
    }
}
