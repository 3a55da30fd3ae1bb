/*
 * Writes an error line through AppLogCollector and uploads the log with
 * LogAutoUploader.uploadIfDue to a StandInServer. After clearLogs it expects no log file and a
 * NO_CONTENT upload. The collector is initialised with the context before logging, and both upload
 * calls pass force = true.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.service.LogAutoUploader.UploadResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLogCollectorTest {
    private val server = StandInServer()

    @After fun stop() = server.stop()

    @Test
    fun logLinesAreUploadedByLogAutoUploader() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        NetworkClient.getInstance(ctx).baseUrl = "http://127.0.0.1:${server.start(0)}"
        AppLogCollector.init(ctx)
        AppLogCollector.e("T", "打印失败", IllegalStateException("无纸"))
        // The line is written as level/tag followed by the message, here E/T.
        assertTrue(AppLogCollector.getLogFile()!!.readText().contains("E/T: 打印失败"))

        assertEquals(UploadResult.SUCCESS, LogAutoUploader.uploadIfDue(ctx, "test", force = true))

        AppLogCollector.clearLogs()
        assertEquals(null, AppLogCollector.getLogFile())
        // With the file gone there is nothing to send.
        assertEquals(UploadResult.NO_CONTENT, LogAutoUploader.uploadIfDue(ctx, "test", force = true))
    }
}
