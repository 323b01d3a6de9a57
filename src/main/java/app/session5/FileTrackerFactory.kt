/*
 * Returns a fresh FilePathTracker on every call, as a no-argument factory.
 */
package app.session5

object FileTrackerFactory : Function0<FilePathTracker> {
    override fun invoke(): FilePathTracker = FilePathTracker()
}
