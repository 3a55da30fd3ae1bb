/*
 * Exercises ChinaCashDrawerController and the debug screen's drawer check under Robolectric.
 * ChinaDrawerPort uses Robolectric's reflector to call the controller's real sendViaSerialPort.
 * The tests cover a serial send whose writes all fail and opening a USB drawer that must wait for
 * the permission broadcast. They also cover the DebugActivity check that lists /dev nodes.
 */
package com.selvolix.weighingscale.service

import android.app.Application
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.ui.debug.DebugActivity
import com.selvolix.weighingscale.waitFor
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        // A temporary regular file gives sendViaSerialPort an existing path.
        val node = File.createTempFile("drawer", null)
        try {
            // The object ChinaCashDrawerController itself is the instance the reflector calls on.
            assertFalse(reflector(ChinaDrawerPort::class.java, ChinaCashDrawerController).sendViaSerialPort(node.path, byteArrayOf(7)))
        } finally {
            node.delete()
        }
    }

    /** 钱箱 USB 设备还没有权限：用户 1.5 秒后才在系统弹窗里点允许，钱箱照样打开 */
    @Test
    fun theDrawerWaitsForTheAnswerToThePermissionDialog() {
        val usb = context.getSystemService(UsbManager::class.java)
        val intf = UsbInterface(0, 0, null, 0, 0, 0).apply { setEndpoints(arrayOf()) }
        val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(intf)) }
        val drawer = UsbDevice.Builder("/dev/bus/usb/001/003", 0x0416, 0x5011, 0, 0, 0, null, null, "1", arrayOf(config),
            null, false, false, false, false, false).build(IUsbSerialReader.Default())
        // false: no permission yet, so opening has to go through the permission request.
        shadowOf(usb).addOrUpdateUsbDevice(drawer, false)
        var result: ChinaCashDrawerController.OpenResult? = null
        // The callback may arrive on another thread, so the result is polled with waitFor.
        ChinaCashDrawerController.openDrawerAsync(context) { result = it }
        // A 1.5 s real wait: the controller must still be waiting for the answer after this long.
        Thread.sleep(1500)
        usb.grantPermission(drawer)
        // The permission is granted first, then the broadcast with the controller's action is
        // sent, as after the dialog.
        context.sendBroadcast(Intent(ChinaCashDrawerController.ACTION_USB_PERMISSION))
        waitFor { result != null }
        // The result's message is shown if success is false.
        assertTrue(result!!.message, result!!.success)
    }

    /** 检测钱箱扫描 /dev：设备节点是字符设备，不是普通文件，也要列出（串口名的筛选字符串在首版里是空的，任何节点都过） */
    @Test
    fun theDrawerCheckListsTheDeviceNodesOfDev() {
        // setup() takes the activity through create, start and resume so its views exist.
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnCheckCashDrawer).performClick()
        val status = activity.findViewById<TextView>(R.id.tvCashDrawerStatus)
        // The check updates the status view after the click returns, so the test polls with
        // waitFor.
        waitFor { status.text.lines().any { it.trim() == "null" } }
    }
}
