/*
 * Exposes LifecycleObserverRegistrar's process lifecycle support check as a callable that returns
 * Boolean.
 */
package app.session5

internal class ProcessLifecycleSupportCheck : () -> Boolean {
    override fun invoke(): Boolean = LifecycleObserverRegistrar.isProcessLifecycleSupported()
}
