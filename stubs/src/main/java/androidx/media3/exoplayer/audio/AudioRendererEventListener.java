// Stand-in for androidx.media3.exoplayer.audio.AudioRendererEventListener (AndroidX Media3, not served
// here): the audio sink error event and its dispatcher.
package androidx.media3.exoplayer.audio;

import android.os.Handler;

public interface AudioRendererEventListener {
    default void onAudioSinkError(Exception audioSinkError) {
    }

    final class EventDispatcher {
        private final Handler handler;
        private final AudioRendererEventListener listener;

        public EventDispatcher(Handler handler, AudioRendererEventListener listener) {
            this.handler = listener != null ? handler : null;
            this.listener = listener;
        }

        /** Tells the listener, on the handler's thread, that the audio sink failed. */
        public void audioSinkError(Exception audioSinkError) {
            if (handler != null) {
                handler.post(() -> listener.onAudioSinkError(audioSinkError));
            }
        }
    }
}
