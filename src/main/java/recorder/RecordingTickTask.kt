package recorder

import app.ui.ResultListener
import java.util.TimerTask

/** The recording run's one-second tick; once the run is stopped the ticker ends itself. */
class RecordingTickTask(private val controller: ResultListener) : TimerTask() {
    override fun run() {
        if (controller.stopped) controller.timer.cancel()
    }
}
