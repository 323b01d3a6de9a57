package app.gallery

import android.util.Log
import app.core.NoResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogFunctionTest {

    @Test
    fun infoAndErrorFunctionsLogTheirArgumentAtTheirLevel() {
        assertSame(NoResult.INSTANCE, InfoLogFunction(null).invoke("started"))
        assertSame(NoResult.INSTANCE, ErrorLogFunction(null).invoke(42))

        val logs = ShadowLog.getLogsForTag("ScreenKit:").map { it.type to it.msg }
        assertEquals(listOf(Log.INFO to "started", Log.ERROR to "42"), logs)
    }
}
