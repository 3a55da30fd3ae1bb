package com.selvolix.weighingscale.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** 钱箱控制器自己的串口发送，越过 ShadowChinaCashDrawerController（只给不在 /dev 下的节点用） */
@ForType(ChinaCashDrawerController::class)
internal interface ChinaDrawerPort {
    @Direct fun sendViaSerialPort(devicePath: String, command: ByteArray): Boolean
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CashDrawerFindsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** 节点在，三次写入都没成功（这里写入命令的程序名是空的，起不来）：不算发送成功 */
    @Test
    fun aSerialSendWhoseWritesAllFailIsNotASuccess() {
        val node = File.createTempFile("drawer", null)
        try {
            assertFalse(reflector(ChinaDrawerPort::class.java, ChinaCashDrawerController).sendViaSerialPort(node.path, byteArrayOf(7)))
        } finally {
            node.delete()
        }
    }
}
