/*
 * Builds one UXConfig the first time it is needed, then returns that same instance from getConfig,
 * appConfig and loadConfig.
 */
package app.session5

import com.uxcam.datamodel.UXConfig

class ConfigHolder {
    private var config: UXConfig? = null

    fun getConfig(): UXConfig {
        if (config == null) {
            config = UXConfig.Builder("").build()
        }
        return config!!
    }

    val appConfig: UXConfig get() = getConfig()

    fun loadConfig(): UXConfig = getConfig()
}
