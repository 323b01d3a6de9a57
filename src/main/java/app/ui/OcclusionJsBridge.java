/*
 * Exposes a method to WebView JavaScript that parses a JSON array string and hands it to UXCam to
 * occlude those rectangles on the next frame. Malformed JSON is caught and the call ends without
 * occluding anything.
 */
package app.ui;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.uxcam.UXCam;

import org.json.JSONArray;
import org.json.JSONException;

public final class OcclusionJsBridge {
    @JavascriptInterface
    public void occludeRectsOnNextFrame(String str) {
        try {
            UXCam.occludeRectsOnNextFrame(new JSONArray(str));
        } catch (JSONException e) {
            if (e.getMessage() != null) {
                e.getMessage();
            } else {
                Log.getStackTraceString(e);
            }
        }
    }
}
