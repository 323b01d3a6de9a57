/*
 * Writes one Double under a double-typed preferences key into the context's DataStore, suspending
 * until the edit commits; any value already under that key is replaced.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun setDoubleInStore(plugin: SharedPreferencesPlugin, key: String, value: Double) {
    val preferencesKey = doublePreferencesKey(key)
    val datastore = plugin.context.sharedPreferencesDataStore
    datastore.edit { settings ->
        settings[preferencesKey] = value
    }
}
