/*
 * uploadTypes holds exactly the ICON, DEBUG_LOG and BUNDLE file types, so DATA and VIDEO are not
 * members.
 */
package app.session5;

import java.util.Set;

public abstract class UploadTypeSets {
    public static final Set uploadTypes;

    static {
        kotlin.collections.SetsKt.setOf(new FileType[]{FileType.DATA, FileType.VIDEO});
        uploadTypes = kotlin.collections.SetsKt.setOf(new FileType[]{FileType.ICON, FileType.DEBUG_LOG, FileType.BUNDLE});
    }
}
