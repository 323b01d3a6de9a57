package app.session5;

/**
 * Single-method callback that receives a ScreenVideoController as its result.
 */
public interface ResultCallback3 {
    void onResult(ScreenVideoController output);
}
