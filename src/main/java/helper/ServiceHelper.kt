package helper

import app.session5.RecordingServiceHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** What the upload service's commands run on: a background scope and the recording service holder. */
class ServiceHelper(val kind: Int) {
    val secondary: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal fun holderProvider(): RecordingServiceHolder = RecordingServiceHolder.getInstance()
}
