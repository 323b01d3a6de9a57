package app.session5;

public abstract class StorageFolders {
    public static final Object FOLDERS;

    static {
        // Pairs each file type with its folder name. Debug logs go under "sdklogs".
        FOLDERS = dd.v_2.l0(new cd.f_2[]{new cd.f_2(FileType.DATA, "data"), new cd.f_2(FileType.VIDEO, "video"), new cd.f_2(FileType.ICON, "icon"), new cd.f_2(FileType.DEBUG_LOG, "sdklogs"), new cd.f_2(FileType.BUNDLE, "bundle")});
    }
}
