package androidx.appcompat.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.tasks.DispatchTask
import app.tasks.NetworkTypeMonitor

/** Connectivity-change receiver of a network type monitor [b] (kind 1): re-reads the type on its executor. */
class d0_2(@JvmField val b: Any?, @JvmField val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (b as NetworkTypeMonitor).executor.execute(DispatchTask(this, 2, context))
    }
}
