// Stand-in for io.flutter.embedding.android.FlutterSurfaceView (Flutter embedding, not served here): the
// SurfaceView a FlutterView paints into, with the renderer attached to it (null while detached; no
// Flutter engine runs here, so always null).
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) {
        super(context);
    }

    public FlutterRenderer getAttachedRenderer() {
        return null;
    }
}
