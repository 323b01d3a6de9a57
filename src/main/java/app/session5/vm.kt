package app.session5

import android.content.Intent
import app.tasks.DispatchTask
import com.uxcam.service.UploadService
import java.io.File
import util.FileUtils

/** Provides the upload trigger run after a session stops. */
class vm : () -> Any? {
    override fun invoke(): Any? = af_2.shared

    companion object {
        @JvmField
        val a = vm()
    }
}

/**
 * After a stop (the video already finished by the stop), writes the session's data file (its timeline),
 * applies the session filter rules, empties the session store for the next session, hands the data file to the
 * session's upload record and asks the upload service to upload the stopped sessions, unless the upload
 * is skipped or the session's settings disable it.
 */
class af_2 {
    fun a(stopAnchor: StopAnchor, session: SessionContext, activity: String, isCrashed: Boolean, skipUpload: Boolean) {
        ServiceContainer.getInstance().getTimelineWriter().writeCheckpoint()
        SessionHelper.applySessionFilters(session, stopAnchor.relativeMs, isCrashed)
        ServiceContainer.getInstance().getSessionResetter().reset()
        // A session whose settings disable upload is not handed to upload.
        if (skipUpload || !session.persistForUpload) return
        // The finished data file joins the session's upload record (the video joins it through the encoder, kind 28).
        val dataFile = File(session.sessionFolder, "data.txt")
        val holder = RecordingServiceHolder.getInstance()
        holder.executor.execute(DispatchTask(holder, 27, SessionData(session.localSessionId, session.backendSessionId,
            dataFile, dataFile.length(), isCrashed, session.videoConfig != null, session.sessionFolder)))
        val context = FileUtils.appContext() ?: return
        context.startService(Intent(context, UploadService::class.java).putExtra("arg_which_service", "upload_batch"))
    }

    companion object {
        @JvmField
        val shared = af_2()
    }
}
