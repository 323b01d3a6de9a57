/*
 * Checked exception whose only content is a fixed message about skipping capture before layout.
 */
package com.uxcam.screenshot.capture;

public final class ViewNotLaidOutException extends Exception {
    public ViewNotLaidOutException() {
        super("View tree not laid out yet — skipping capture");
    }
}
