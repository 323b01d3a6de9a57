package app.text

import android.graphics.Typeface

fun interface TypefaceCallback {
    fun onTypefaceLoaded(typeface: Typeface)
}
