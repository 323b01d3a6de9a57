/*
 * Keeps app-launch tracking state: active and enabled switches, a start time and launch metrics.
 * getInstance hands out the shared instance through defaultState.
 */
package app.session5;

public final class TrackingState {
    public static final SessionHelper defaultState = new SessionHelper(0);
    public boolean active;
    public boolean enabled;
    public long startTime;
    public final AppLaunchMetrics stats;

    public static volatile TrackingState current;

    /** The process-wide tracking state, created on first use. */
    public static TrackingState getInstance() {
        return defaultState.getHelper();
    }

    public TrackingState() {
        // Each new state starts with all three launch times at zero, an empty start type, enabled
        // set to true and active left false.
        AppLaunchMetrics metrics = new AppLaunchMetrics();
        metrics.timeToStart = 0L;
        metrics.timeToInitialDisplay = 0L;
        metrics.timeToInteractive = 0L;
        metrics.startType = "";
        this.stats = metrics;
        this.enabled = true;
    }
}
