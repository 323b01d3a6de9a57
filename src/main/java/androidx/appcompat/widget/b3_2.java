package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.ColorStateList;

/** Theme colours and state sets for the tint tables (AppCompat's ThemeUtils). */
public final class b3_2 {
    public static final int[] b = ThemeUtils.DISABLED_STATE_SET;
    public static final int[] c = ThemeUtils.FOCUSED_STATE_SET;
    public static final int[] d = ThemeUtils.PRESSED_STATE_SET;
    public static final int[] e = ThemeUtils.CHECKED_STATE_SET;
    public static final int[] f = ThemeUtils.EMPTY_STATE_SET;

    public static int b(Context context, int attr) {
        return ThemeUtils.getDisabledThemeAttrColor(context, attr);
    }

    public static int c(Context context, int attr) {
        return ThemeUtils.getThemeAttrColor(context, attr);
    }

    public static ColorStateList d(Context context, int attr) {
        return ThemeUtils.getThemeAttrColorStateList(context, attr);
    }
}
