/*
 * Stores a kind, a string and a raw Map and leaves the text to build, which hands both to UXCam.E
 * for kind 0 and to UXCam.F for every other kind.
 */
package app.ui;

import com.uxcam.UXCam;
import com.uxcam.screenaction.log.LogMessage;

import java.util.Map;

public final class MapLogMessage implements LogMessage {
    public final String value;
    public final Map map;
    public final int kind;

    public MapLogMessage(int i, Map map, String str) {
        this.kind = i;
        this.value = str;
        this.map = map;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 0:
                return UXCam.E(value, map);
            default:
                return UXCam.F(value, map);
        }
    }
}
