package app.session5;

import java.util.HashMap;

/**
 * One telemetry event: message starts as "[ #event# ]", fields are added, and send hands both to
 * the SDK log (1 info, 2 error, else warning).
 */
public final class TelemetryEvent {
    public final int kind;
    public String message = "[ #event# ]";
    public final HashMap<String, Object> fields = new HashMap<>();

    public TelemetryEvent(int kind) {
        this.kind = kind;
    }

    public void addField(String key, Object value) {
        fields.put(key, value);
    }

    public void send(int level) {
        if (level == 1) {
            RecordingUtils.logInfo(message, fields);
        } else if (level == 2) {
            RecordingUtils.logError(message, fields);
        } else {
            RecordingUtils.logWarning(message, fields);
        }
    }
}
