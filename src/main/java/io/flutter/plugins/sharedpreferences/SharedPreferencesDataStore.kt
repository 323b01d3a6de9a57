package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

private var dataStore: DataStore<Preferences>? = null

/** The plug-in's one DataStore (DataStore allows one active instance per file). */
val Context.sharedPreferencesDataStore: DataStore<Preferences>
    get() = synchronized(SharedPreferencesPlugin::class.java) {
        dataStore ?: PreferenceDataStoreFactory.create {
            File(applicationContext.filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
        }.also { dataStore = it }
    }
