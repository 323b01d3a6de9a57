/*
 * Wraps a SessionSkipped result, printed as Skip(result=...).
 */
package app.session5

internal data class SkipResult(
    val result: SessionSkipped
) : Placeholder() {

    override fun toString() = "Skip(result=$result)"
}
