package app.toast

import android.view.View
import android.widget.Toast

/** A platform toast. */
open class MessageToast(@JvmField val toast: Toast) {
    fun cancel() = toast.cancel()

    fun setDuration(duration: Int) {
        toast.duration = duration
    }

    fun setText(text: String) = toast.setText(text)

    open fun show() = toast.show()

    companion object {
        /** A toast that shows view. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun wrap(view: View): MessageToast = MessageToast(Toast(view.context).apply { this.view = view })
    }
}
