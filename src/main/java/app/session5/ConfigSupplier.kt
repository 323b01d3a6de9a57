package app.session5

object ConfigSupplier : () -> Any? {
    /**
     * Throws unless the lifecycle holder currently contains a LifecycleState.
     */
    override fun invoke(): Any? =
        (App.instance.core().sessionComponent().lifecycleHolder.get() as LifecycleState).config()
}
