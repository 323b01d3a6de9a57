/*
 * A Runnable that calls UXCam.m when its kind is 0; any other kind throws a NullPointerException,
 * which is what throw null raises.
 */
package app.ui;

import com.uxcam.UXCam;

public final class UxcamStopTask implements Runnable {
    public final int kind;

    public UxcamStopTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                UXCam.m();
                return;
            default:
                throw null;
        }
    }
}
