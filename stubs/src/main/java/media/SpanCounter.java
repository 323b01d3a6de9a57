// Stand-in for media3's TrackGroupArray (named media.SpanCounter in this code; media3 is not served
// here): the track groups of a media period, read by length, index and as a list.
package media;

import androidx.media3.common.r0;

import java.util.Arrays;
import java.util.List;

public class SpanCounter {
    public final int length;
    public final List<r0> entries;

    public SpanCounter(r0[] groups) {
        this.entries = Arrays.asList(groups);
        this.length = groups.length;
    }

    public r0 get(int index) {
        return entries.get(index);
    }
}
