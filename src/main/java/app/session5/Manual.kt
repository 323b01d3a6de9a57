/*
 * Start request for manual recording, carrying the configuration, optional user properties and an
 * optional activity.
 */
package app.session5

import android.app.Activity
import com.uxcam.datamodel.UXConfig

internal data class ManualRecordingStart (
    val configuration: UXConfig,
    val userProperties: Any? = null,
    val activity: Activity?,
) : StartRequest()
