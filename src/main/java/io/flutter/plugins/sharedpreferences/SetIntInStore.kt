/*
 * Stores a Long under a long-typed preferences key in the context's DataStore through a suspending
 * edit that replaces any existing entry for that key.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

internal suspend fun setIntInStore(plugin: SharedPreferencesPlugin, key: String, value: Long) {
    val preferencesKey = longPreferencesKey(key)
    val datastore = plugin.context.sharedPreferencesDataStore
    datastore.edit { settings ->
        settings[preferencesKey] = value
    }
}
