package com.google.common.base;

/** The project's text holder (obfuscated name); `kind` picks its role, `b` holds the text. */
public final class o_2 {
    public final int kind;
    public String b;

    public o_2(int kind) {
        this.kind = kind;
    }

    /** A named marker (e.g. NO_OWNER): b holds the name. */
    public o_2(String text, int kind) {
        this(kind);
        this.b = text;
    }

    /** Tags the current activity's screen with the name derived from its fragments. */
    public static void a(String screenName) {
        java.lang.ref.WeakReference<android.app.Activity> ref = util.FileUtils.getCurrentActivity();
        android.app.Activity activity = ref == null ? null : ref.get();
        if (activity == null) return;
        app.session5.ServiceContainer.getInstance().getScreenTaggingCoordinator().tagScreen(activity,
                app.session5.ScreenChangeSource.AUTO_FRAGMENT, app.session5.TagSource.LIFECYCLE, screenName, null);
    }
}
