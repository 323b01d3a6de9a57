/*
 * Accepts a file only when its bare name matches the debug log name.
 */
package app.session5

import java.io.File

object DebugLogFileFilter : (File) -> Boolean {
  override fun invoke(file: File) = file.name == "UXCamDebugLog.log"
}
