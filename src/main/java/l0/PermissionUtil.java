package l0;

import android.content.Context;
import android.os.Process;

/** Permission check for this process. */
public class PermissionUtil {
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
