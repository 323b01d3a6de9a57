/*
 * Pauses or resumes the screen video controller passed as the argument, and keeps its frame
 * feeder's active flag in step.
 */
package app.ui

import app.session5.ScreenVideoController
import functions.OneArgCallback

class FlagToggleAction(val enabled: Boolean) : OneArgCallback {

    override fun invoke(value: Any?): Any? {
        val controller = value as ScreenVideoController?
        if(enabled) {
            // Because of compareAndSet, the feeder flag changes only on a real transition, so a
            // repeated call with the same flag does nothing.
            if(controller?.isPaused?.compareAndSet(false, true) == true) {
                controller?.frameFeeder?.active?.set(true)
            }
        } else {
            if(controller?.isPaused?.compareAndSet(true, false) == true) {
                controller?.frameFeeder?.active?.set(false)
            }
        }
        return Unit
    }
}
