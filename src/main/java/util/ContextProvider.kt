package util

import android.content.Context

/** The application context the upload service commands run with. */
object ContextProvider {
    @JvmStatic
    fun getCurrentApplicationContext(): Context = FileUtils.applicationContext()
}
