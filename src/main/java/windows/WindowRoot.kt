package windows

/** The capture files' name for one window root. */
typealias WindowRoot = ec.DrawableViewEntry
