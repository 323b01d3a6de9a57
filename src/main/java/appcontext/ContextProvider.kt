package appcontext

import android.content.Context
import util.FileUtils

/** The current activity when one is tracked, else the application context. */
object ContextProvider {
    @JvmStatic
    fun currentContext(): Context? = FileUtils.currentContext()
}
