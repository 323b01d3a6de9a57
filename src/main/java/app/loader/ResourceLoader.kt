package app.loader

import android.content.Context

/** Loads Android resource ids through [delegate] (a loader or factory), with [context]'s resources. */
class ResourceLoader(@JvmField val context: Context?, @JvmField val delegate: Any?) : ModelLoader
