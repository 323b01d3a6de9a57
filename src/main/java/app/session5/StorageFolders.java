/*
 * Maps five file types to their folder names, e.g. DEBUG_LOG to sdklogs; the map is built once
 * when the class loads.
 */
package app.session5;

public abstract class StorageFolders {
    public static final java.util.Map<FileType, String> FOLDERS;

    static {
        FOLDERS = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(FileType.DATA, "data"), new kotlin.Pair(FileType.VIDEO, "video"), new kotlin.Pair(FileType.ICON, "icon"), new kotlin.Pair(FileType.DEBUG_LOG, "sdklogs"), new kotlin.Pair(FileType.BUNDLE, "bundle"));
    }
}
