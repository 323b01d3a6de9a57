/*
 * Each invocation returns CancelOrchestrator.getInstance() as an untyped value.
 */
package app.session5

object AppStateSupplier : () -> Any?{
    override fun invoke(): Any? = CancelOrchestrator.getInstance()
}
