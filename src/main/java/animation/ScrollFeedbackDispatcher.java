/*
 * Forwards scroll-limit and scroll-progress events to the platform ScrollFeedbackProvider created
 * for a given NestedScrollView, so the system can react to that view's scrolling.
 */
package animation;

import android.view.ScrollFeedbackProvider;

import androidx.core.widget.NestedScrollView;

public final class ScrollFeedbackDispatcher implements AppContainer {
    public final ScrollFeedbackProvider feedback;

    public ScrollFeedbackDispatcher(NestedScrollView nestedScrollView) {
        this.feedback = ScrollFeedbackProvider.createProvider(nestedScrollView);
    }

    @Override
    public final void onScrollLimit(boolean isStart, int inputDeviceId, int source, int axis) {
        // The interface takes the start flag first, but the platform provider expects it last, so
        // the arguments are reordered here.
        this.feedback.onScrollLimit(inputDeviceId, source, axis, isStart);
    }

    @Override
    public final void onScrollProgress(int inputDeviceId, int source, int axis, int deltaInPixels) {
        this.feedback.onScrollProgress(inputDeviceId, source, axis, deltaInPixels);
    }
}
