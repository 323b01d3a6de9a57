package timeline

import app.session5.SessionHelper
import app.session5.SessionStore2
import app.session5.TimelineDataView
import app.session5.TimelineManager
import com.uxcam.datamodel.c_2

/** The timeline view of the session: store, data model, helpers, clock, manager and data view. */
class TimelineViewModel(
    val store: SessionStore2,
    val dataModel: c_2,
    val helper: SessionHelper,
    val timeGenerator: SessionHelper,
    val clock: SessionHelper,
    val manager: TimelineManager,
    val dataView: TimelineDataView
)
