package app.session5

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import backend.BackendStandIn
import com.uxcam.UXCamContentProvider
import com.uxcam.service.UploadService
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import util.FileUtils

/** Through WorkManager: in an app that initialises WorkManager, upload_batch runs SessionUploadWorker. */
@RunWith(RobolectricTestRunner::class)
class WorkManagerUploadTest {
    @Test
    fun uploadBatchRunsThroughTheWorker() {
        val context: Context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, Configuration.Builder().setExecutor { it.run() }.build())
        // the worker's constraints: battery not low, a validated network
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100))
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val backend = BackendStandIn(setOf("wm-key"), Files.createTempDirectory("up").toFile()).start()
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        RecordingUtils.storeAppKeys("wm-key")
        val dir = File(FileUtils.rootPath(true), "s-b-wm-${"wm-key".hashCode()}").apply { mkdirs() }
        File(dir, "data.txt").writeText("""{"events":[]}""")
        File(dir, "b-wm.usid").writeText("b-wm")

        Robolectric.buildService(UploadService::class.java,
            Intent(context, UploadService::class.java).putExtra("arg_which_service", "upload_batch")).create().startCommand(0, 1)

        fun succeeded() = WorkManager.getInstance(context).getWorkInfosByTag("session_upload").get().any { it.state == WorkInfo.State.SUCCEEDED }
        val end = System.currentTimeMillis() + 30_000
        while (!succeeded() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        backend.stop()
        assertTrue(succeeded())
        assertEquals(setOf("b-wm/data.txt"), backend.etags().keys)
    }
}
