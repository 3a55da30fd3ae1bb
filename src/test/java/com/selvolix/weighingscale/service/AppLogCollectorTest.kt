package com.selvolix.weighingscale.service

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLogCollectorTest {

    @Test
    fun logLinesReachTheFilesLogAutoUploaderUploads() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        AppLogCollector.init(ctx)
        AppLogCollector.i("T", "收银开始")
        AppLogCollector.e("T", "打印失败", IllegalStateException("无纸"))
        // LogAutoUploader.uploadDelta picks filesDir/logs/app_log_*.txt
        val files = File(ctx.filesDir, "logs").listFiles { f -> f.isFile && f.name.startsWith("app_log_") && f.name.endsWith(".txt") }!!
        assertEquals(listOf(AppLogCollector.getLogFile()), files.toList())
        val text = files[0].readText()
        assertTrue(text.contains("I/T: 收银开始") && text.contains("E/T: 打印失败") && text.contains("无纸"))

        AppLogCollector.clearLogs()
        assertEquals(null, AppLogCollector.getLogFile())
        assertTrue(AppLogCollector.getLogs().isEmpty())
    }
}
