/*
 * Each invocation creates a new M5Model.
 */
package app.session5

internal object M5Provider : () -> M5Model {

    override operator fun invoke(): M5Model = M5Model()
}
