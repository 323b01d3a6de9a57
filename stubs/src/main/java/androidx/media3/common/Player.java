// Stand-in for androidx.media3.common.Player (media3, not served here): only the listener calls made
// by the player-listener role.
package androidx.media3.common;

public interface Player {
    interface Listener {
        default void onPlayerError(Exception error) {
        }

        default void onRenderedFirstFrame() {
        }
    }
}
