package app.holder

import android.view.View

/** An image view with the loader that fills it. */
class ImageBinding(
    @JvmField val loader: Any?,
    @JvmField val view: View,
)
