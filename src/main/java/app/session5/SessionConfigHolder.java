/*
 * Holds one mutable JSON configuration object, which is null until a value is assigned.
 */
package app.session5;

import org.json.JSONObject;

public final class SessionConfigHolder {
    public JSONObject config;
}
