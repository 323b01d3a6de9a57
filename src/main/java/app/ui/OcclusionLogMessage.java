/*
 * Wraps a UXCamOcclusion with a kind number so build can produce the log text later. Kind 0 goes
 * to UXCam.e and any other kind to UXCam.k, each given the stored occlusion.
 */
package app.ui;

import com.uxcam.UXCam;
import com.uxcam.screenaction.log.LogMessage;
import com.uxcam.screenshot.model.UXCamOcclusion;

public final class OcclusionLogMessage implements LogMessage {
    public final UXCamOcclusion occlusion;
    public final int kind;

    public OcclusionLogMessage(UXCamOcclusion occlusion, int i) {
        this.kind = i;
        this.occlusion = occlusion;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 0:
                return UXCam.e(this.occlusion);
            default:
                return UXCam.k(this.occlusion);
        }
    }
}
