/*
 * Forwards each state change, a string and a boolean, straight to UXCam.l without filtering.
 */
package app.ui;

import com.uxcam.UXCam;

import app.session5.BooleanEventListener;

public final class UxcamListener implements BooleanEventListener {
    @Override
    public final void onStateChanged(String str, boolean node) {
        UXCam.l(str, node);
    }
}
