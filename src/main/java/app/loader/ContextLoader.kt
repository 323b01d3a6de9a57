package app.loader

import android.content.Context

/** Loads from [context] in one of three modes (0, 1, 2 as the factory kind picks). */
class ContextLoader(@JvmField val context: Context?, @JvmField val mode: Int) : ModelLoader
