// Stand-in for androidx.media3.exoplayer.audio.MediaCodecAudioRenderer (AndroidX Media3, not served
// here): only its event dispatcher, which the renderer's audio sink listener reports to.
package androidx.media3.exoplayer.audio;

public class MediaCodecAudioRenderer {
    public final AudioRendererEventListener.EventDispatcher eventDispatcher;

    public MediaCodecAudioRenderer(AudioRendererEventListener.EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
