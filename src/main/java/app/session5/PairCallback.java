/*
 * Receives an android.util.Pair together with a presentation time in microseconds.
 */
package app.session5;

import android.util.Pair;

public interface PairCallback {
    void onPair(Pair pair, long presentationTimeUs);
}
