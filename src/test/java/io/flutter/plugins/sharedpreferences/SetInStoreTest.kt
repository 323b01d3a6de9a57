package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetInStoreTest {
    @Test
    fun storesADoubleAndALongInTheDataStore() = runBlocking {
        val plugin = SharedPreferencesPlugin().apply { context = RuntimeEnvironment.getApplication() }
        setDoubleInStore(plugin, "ratio", 2.5)
        setIntInStore(plugin, "big", 1L shl 40)
        val prefs = plugin.context.sharedPreferencesDataStore.data.first()
        assertEquals(2.5, prefs[doublePreferencesKey("ratio")]!!, 0.0)
        assertEquals(1L shl 40, prefs[longPreferencesKey("big")])
    }
}
