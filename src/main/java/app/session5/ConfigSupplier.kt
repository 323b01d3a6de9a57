package app.session5

object ConfigSupplier : () -> Any? {
    /**
     * The settings of the lifecycle's current state (null for states without a session).
     */
    override fun invoke(): Any? =
        (App.instance.core().sessionStateController.current() as LifecycleState).config()
}
