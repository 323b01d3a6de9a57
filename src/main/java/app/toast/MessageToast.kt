package app.toast

import android.widget.Toast

/** A platform toast. */
open class MessageToast(@JvmField val toast: Toast) {
    fun cancel() = toast.cancel()

    fun setDuration(duration: Int) {
        toast.duration = duration
    }

    fun setText(text: String) = toast.setText(text)

    fun show() = toast.show()
}
