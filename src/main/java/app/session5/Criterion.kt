package app.session5

import filter.Attribute

/** One parsed session filter rule, evaluated against the session's [SessionContext2]. */
interface Criterion {
    fun evaluate(context: SessionContext2): Boolean

    fun type(): Attribute

    fun priority(): Int

    fun describe(): String = "${type().javaClass.simpleName}: $this"
}
