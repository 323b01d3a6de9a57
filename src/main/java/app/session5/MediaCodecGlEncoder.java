package app.session5;

import android.graphics.Canvas;
import android.view.Surface;

/** The MediaCodec encoder whose frames are drawn with a hardware-accelerated (GL) canvas. */
public class MediaCodecGlEncoder extends MediaCodecSurfaceEncoder {
    public MediaCodecGlEncoder(VideoConfig cfg, StateHolder2 sink, TelemetryCounters statsCounter) {
        super(cfg, sink, statsCounter);
    }

    @Override
    protected Canvas lockCanvas(Surface surface) {
        return surface.lockHardwareCanvas();
    }
}
