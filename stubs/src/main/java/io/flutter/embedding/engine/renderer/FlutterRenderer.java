// Stand-in for io.flutter.embedding.engine.renderer.FlutterRenderer (Flutter embedding, not served here):
// whether a Flutter frame is on screen, and the current frame as a bitmap (null when none is drawn).
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;

public class FlutterRenderer {
    public boolean isDisplayingFlutterUi() {
        return false;
    }

    public Bitmap getBitmap() {
        return null;
    }
}
