package app.lifecycle

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import app.toast.MessageToast

/**
 * A toast being configured: content (the toast of view) is shown at gravity, yOffset pixels from
 * that edge, for duration milliseconds.
 */
class ToastHolder(@JvmField var view: View) : MessageToast(wrap(view).toast) {
    @JvmField var duration = 2000
    @JvmField var gravity = Gravity.BOTTOM
    @JvmField var yOffset = 0
    @JvmField var content: MessageToast = MessageToast(toast)

    override fun show() {
        content.toast.setGravity(gravity, 0, yOffset)
        content.show()
        Handler(Looper.getMainLooper()).postDelayed({ content.cancel() }, duration.toLong())
    }
}
