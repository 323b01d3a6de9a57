/*
 * Pairs a JSON object with a timestamp and a mutable weight that starts at zero.
 */
package app.session5;

import org.json.JSONObject;

public final class TimedJson {

    public final long timestamp;

    public final JSONObject json;

    public float weight;

    public TimedJson(long j, JSONObject jSONObject) {
        this.timestamp = j;
        this.json = jSONObject;
        this.weight = 0.0f;
    }
}
