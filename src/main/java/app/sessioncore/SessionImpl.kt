package app.sessioncore

import app.sessionapi.Session

/** The mode a session is created in. */
enum class SessionMode { DEFAULT }

/** Settings a session is created with. */
class SessionConfig

/** A session of the given mode and settings. */
class SessionImpl(val mode: SessionMode, val config: SessionConfig?) : Session
