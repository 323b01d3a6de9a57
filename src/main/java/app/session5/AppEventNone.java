/*
 * Holds one shared AppStateEvent instance that stands for no event, built once when the class is
 * initialized.
 */
package app.session5;

/**
 * Represents no event occurred.
 */
public final class AppEventNone extends AppStateEvent {
    public static final AppEventNone INSTANCE;

    static {
        AppEventNone none = new AppEventNone();
        INSTANCE = none;
    }
}
