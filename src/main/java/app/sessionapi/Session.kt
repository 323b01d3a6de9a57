package app.sessionapi

import app.sessioncore.SessionConfig
import app.sessioncore.SessionMode

/** A session made by a [SessionFactory]. */
interface Session

/** Makes sessions: the default one or one of a given mode and settings. */
interface SessionFactory {
    fun defaultSession(): Session

    fun createSession(mode: SessionMode, config: SessionConfig?): Session
}
