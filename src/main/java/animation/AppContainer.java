package animation;

/**
 * Receives scroll-limit and scroll-progress events for scroll feedback.
 */
public interface AppContainer {
    void onScrollLimit(boolean isStart, int inputDeviceId, int source, int axis);

    void onScrollProgress(int inputDeviceId, int source, int axis, int deltaInPixels);
}
