package app.lifecycle

import android.widget.TextView
import android.widget.Toast
import app.model.ToastRequest
import app.toast.MessageToast
import util.FileUtils

/** Makes the toast for a request: its text in a TextView, for 3.5 s if long else 2 s. */
open class ToastConfigurator {
    open fun configure(request: ToastRequest): MessageToast {
        val view = TextView(FileUtils.currentContext())
        view.text = request.text as CharSequence?
        val holder = ToastHolder(view)
        holder.duration = if (request.duration == Toast.LENGTH_LONG) 3500 else 2000
        return holder
    }
}
