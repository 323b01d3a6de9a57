package app.fonts

import app.text.TypefaceCallback

/** A font request and the callback told when its typeface is loaded (null: nobody). */
class FontRequestHolder(@JvmField var callback: TypefaceCallback?)
