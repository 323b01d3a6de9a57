package app.session5

import kotlin.jvm.internal.Lambda

/**
 * Lambda returning the config value of the given App.
 */
class ConfigValueGetter(
    private val config: App
) : Lambda<Any?>(0), () -> Any? {

    /**
     * Reads the config at each call, not once at construction.
     */
    override fun invoke(): Any? = config.getConfigHolder().getConfig()
}
