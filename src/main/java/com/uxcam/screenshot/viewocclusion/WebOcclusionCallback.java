/*
 * Receives a string result for a WebView, turns it into rectangles with
 * OcclusionDetector.parseRects and resumes a waiting coroutine with those rectangles, the
 * WebView's scroll offsets and the current uptime. Nothing is sent once the continuation is no
 * longer active, and a failure resumes it with null instead of an exception.
 */
package com.uxcam.screenshot.viewocclusion;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.uxcam.screenshot.capture.TimedRectSample;

import java.util.List;

import util.lazy.i;

public final class WebOcclusionCallback implements ValueCallback<String> {
    public final kotlinx.coroutines.CancellableContinuation<TimedRectSample> continuation;
    public final OcclusionDetector scanner;
    public final WebView webView;

    public WebOcclusionCallback(final kotlinx.coroutines.CancellableContinuation<TimedRectSample> continuation, final OcclusionDetector occlusionDetector, final Activity activity, final WebView webView) {
        this.continuation = continuation;
        this.scanner = occlusionDetector;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(final String value) {
        final String jsonList = value;

        final View webView = this.webView;
        final kotlinx.coroutines.CancellableContinuation<TimedRectSample> cont = this.continuation;
        // An inactive continuation, such as a cancelled or already completed one, cannot take a
        // value, so the result is dropped.
        if (cont.isActive()) {
            try {
                // parseRects or resumeWith may throw; the catch checks isActive() again so null is not
                // sent after a resume.
                final List rects = scanner.parseRects(jsonList);
                // Scroll offsets and SystemClock.uptimeMillis are read when the value arrives, so
                // the rectangles are tagged with the scroll position at that moment.
                cont.resumeWith(i.constructor_impl(
                        new TimedRectSample(
                                rects,
                                webView.getScrollX(),
                                webView.getScrollY(),
                                SystemClock.uptimeMillis()
                        )
                ));
            } catch (final Exception ignored) {
                if (cont.isActive()) {
                    cont.resumeWith(i.constructor_impl(null));
                }
            }
        }
    }
}
