package events

import app.session5.InputHandler
import app.session5.SessionHelper
import com.google.common.base.o_2

/** Processes the session's events with the shared helper, the text holder and the input handler. */
class EventProcessor(
    val sessionHelper: SessionHelper,
    val textHolder: o_2,
    val inputHandler: InputHandler,
    val helper: SessionHelper
)
