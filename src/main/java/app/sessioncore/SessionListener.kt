package app.sessioncore

import java.io.Serializable

/** Told of an error of a given type. */
interface SessionListener {
    fun reportError(type: Int, exception: Serializable?)
}
