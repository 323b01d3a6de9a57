// Stand-in for androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView (media3, not served
// here): the surface texture, surface and video-surface listeners swapped by the surface-swap task.
package androidx.media3.exoplayer.video.spherical;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

public class SphericalGLSurfaceView {
    public final CopyOnWriteArrayList<Object> videoSurfaceListeners = new CopyOnWriteArrayList<>();
    public SurfaceTexture surfaceTexture;
    public Surface surface;
}
