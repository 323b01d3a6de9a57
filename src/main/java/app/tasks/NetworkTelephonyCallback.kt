package app.tasks

import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import androidx.annotation.RequiresApi

/** Reports 5G NSA (10) or 4G (5) from the display info override type. */
@RequiresApi(Build.VERSION_CODES.S)
class NetworkTelephonyCallback(private val monitor: NetworkTypeMonitor) : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
        val override = info.overrideNetworkType
        val is5gNsa = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
            override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
        monitor.updateNetworkType(if (is5gNsa) 10 else 5)
    }
}
