package app.session4

import app.session5.QueueStore
import app.session5.UploadQueueState

/** The process-wide tag state a FragmentStateSaver built from a context uses. */
internal object ContextDefaults {
    val DEFAULT = UploadQueueState(QueueStore())
}
