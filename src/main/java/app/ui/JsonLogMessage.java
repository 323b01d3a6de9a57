/*
 * Stores a kind, a string and a JSON object and leaves the text to build, which passes the string
 * and object to UXCam.z for kind 0 and to UXCam.x for any other kind.
 */
package app.ui;

import com.uxcam.UXCam;
import com.uxcam.screenaction.log.LogMessage;

import org.json.JSONObject;

public final class JsonLogMessage implements LogMessage {
    public final JSONObject json;
    public final String value;
    public final int kind;

    public JsonLogMessage(int i, String str, JSONObject json) {
        this.kind = i;
        this.value = str;
        this.json = json;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 0:
                return UXCam.z(value, json);
            default:
                return UXCam.x(value, json);
        }
    }
}
