package com.uxcam.screenaction.log

import android.util.Log
import app.session5.InsufficientDiskLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VerboseTest {

    @After
    fun switchOff() = Verbose.configure(false)

    @Test
    fun writesToAndroidLogOnlyWhileLoggingIsOn() {
        val tag = Verbose.LogTag.SESSION.tag
        Verbose.configure(false)
        Verbose.e(InsufficientDiskLog(10, 20), Verbose.LogTag.SESSION)
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty())

        Verbose.configure(true)
        Verbose.e(InsufficientDiskLog(10, 20), Verbose.LogTag.SESSION)
        val logs = ShadowLog.getLogsForTag(tag)
        assertEquals(1, logs.size)
        assertEquals(Log.ERROR, logs[0].type)
        assertEquals("Insufficient disk space. Available: 10 bytes, Required: 20 bytes", logs[0].msg)
    }
}
