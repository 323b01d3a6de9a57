/*
 * Receives upload results: a success event, an IO failure, or JSON together with two long values.
 */
package app.session5;

import java.io.IOException;

import org.json.JSONObject;

public interface UploadCallback {
	void onSuccess(SessionStartEvent httpResponse);

	void onFailure(IOException exception);

	void onResponse(JSONObject jsonObject, long first, long second);
}
