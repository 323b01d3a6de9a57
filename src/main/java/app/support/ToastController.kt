package app.support

import app.styling.ToastStyle
import app.toast.MessageToast
import java.lang.ref.WeakReference

/** Creates toasts of a style and remembers the last one shown (kept weakly). */
abstract class ToastController {
    @JvmField
    var lastToast: WeakReference<MessageToast>? = null

    abstract fun createToast(style: ToastStyle): MessageToast
}
