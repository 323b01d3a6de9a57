/*
 * Result callback tied to one file and one key. On the start event it deletes the file, plus the
 * parent directory if that is left empty. On either event it removes the key from
 * SessionFileProcessor's static pendingFiles.
 */
package app.session5;

import java.io.File;

/** Deletes the file (and its parent folder once empty) and releases its pending key. */
public final class FileCleanupTask implements ResultCallback2 {

    public final SessionFileProcessor processor;

    public final File file;
    public final String key;

    public FileCleanupTask(SessionFileProcessor processor, File file, String key) {
        this.processor = processor;
        this.file = file;
        this.key = key;
    }

    @Override // app.session5.ResultCallback2
    public final void onSessionStarted(SessionStartEvent start) {
        this.processor.getClass();
        File file = this.file;
        // The parent is examined only if this file's delete succeeded. listFiles returns null when
        // the parent is not a listable directory, and then nothing else is removed. A parent with
        // any remaining entry is kept.
        if (file.delete()) {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                File[] children = parentFile.listFiles();
                if (children != null && children.length == 0) {
                    parentFile.delete();
                }
            }
        }
        // The key is released whether or not deletion worked, so a file that failed to delete can
        // stay on disk without a pending entry.
        SessionFileProcessor.pendingFiles.remove(this.key);
    }

    @Override // app.session5.ResultCallback2
    public final void onSessionStopped(UploadFailure failure) {
        // On the stop event the file is left untouched and only the key is released.
        SessionFileProcessor.pendingFiles.remove(this.key);
    }
}
