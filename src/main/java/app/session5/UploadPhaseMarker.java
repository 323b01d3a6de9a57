/*
 * Analytics subtype with exactly two shared instances, ENABLED and DISABLED, both created once
 * when the class loads.
 */
package app.session5;

public final class UploadPhaseMarker extends Analytics {
    public static final UploadPhaseMarker ENABLED;
    public static final UploadPhaseMarker DISABLED;

    static {
        ENABLED = new UploadPhaseMarker();
        DISABLED = new UploadPhaseMarker();
    }
}
