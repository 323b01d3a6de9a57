package app.session5;

import java.util.Set;

public abstract class UploadTypeSets {
    public static final Set uploadTypes;

    static {
        com.bumptech.glide.d_2.R(new FileType[]{FileType.DATA, FileType.VIDEO});
        // Data and video are not in this set.
        uploadTypes = com.bumptech.glide.d_2.R(new FileType[]{FileType.ICON, FileType.DEBUG_LOG, FileType.BUNDLE});
    }
}
