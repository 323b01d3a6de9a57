package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import org.json.JSONException;

/** Push-notification data that could not be read (kind 0) or written (kind 1) as JSON. */
public final class JsonLogMessage implements LogMessage {
    public final JSONException exception;
    public final int kind;

    public JsonLogMessage(JSONException exception, int kind) {
        this.exception = exception;
        this.kind = kind;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 0:
                return "Failed to read push notification data: " + this.exception.getMessage();
            default:
                return "Failed to write push notification data: " + this.exception.getMessage();
        }
    }
}
