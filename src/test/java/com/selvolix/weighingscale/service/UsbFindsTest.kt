/*
 * Tests USB permission, USB bulk writes and a network printer reconnect under Robolectric with
 * receiver export flags validated. ShadowGrantingUsbManager answers permission requests from a
 * background thread after 50 ms by granting and sending the app's PendingIntent.
 * ShadowPartialUsbConnection caps each bulk transfer and records bytes received and close in
 * static fields, which the @Before method resets. printer() builds the device used by the helper,
 * receipt printer, scale, write and sniffer tests.
 */
package com.selvolix.weighingscale.service

import android.app.AlertDialog
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.test.UsbSnifferActivity
import com.selvolix.weighingscale.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/** 系统的 USB 权限对话框，用户点了允许：系统记下权限，把结果填进应用给的 PendingIntent 发回（另一线程，稍后到达）。 */
@Implements(UsbManager::class)
class ShadowGrantingUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // A daemon thread answers later, so callers must wait for the intent instead of getting
        // the result inline.
        thread(isDaemon = true) {
            Thread.sleep(50)
            // Granted before sending, so a receiver that checks the permission on arrival finds
            // it.
            grantPermission(device)
            // The extras carry the device and EXTRA_PERMISSION_GRANTED true.
            pi.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
    }
}

/** 打印机的 USB 连接：一次批量传输最多收下 accept 个字节；记下收到的字节数与连接是否关闭。 */
@Implements(UsbDeviceConnection::class)
class ShadowPartialUsbConnection : ShadowUsbDeviceConnection() {
    companion object {
        /**
         * Volatile statics: read on whatever thread does the transfer and reset by the test.
         */
        @Volatile var accept = Int.MAX_VALUE
        val received = AtomicInteger()
        @Volatile var closed = false
    }

    /**
     * Reports min(length, accept) bytes written and adds them to received; accept 4 with length 10
     * returns 4.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        minOf(length, accept).also { received.addAndGet(it) }

    @Implementation
    fun close() { closed = true }
}

/** USB 权限、USB 写入、网络打印机断线：在"当前 Android 版本"（接收器须声明导出标志）上。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowGrantingUsbManager::class, ShadowPartialUsbConnection::class])
class UsbFindsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val usb = ctx.getSystemService(UsbManager::class.java)

    @Before fun androidFourteen() {
        // Makes Robolectric require an export flag on each registered receiver.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        // Companion fields are shared across tests, so they return to full acceptance, zero bytes
        // and not closed.
        ShadowPartialUsbConnection.accept = Int.MAX_VALUE
        ShadowPartialUsbConnection.received.set(0)
        ShadowPartialUsbConnection.closed = false
    }

    /**
     * let {} turns the returned String? into Unit.
     */
    @After fun reset() = System.clearProperty("robolectric.validateReceiverExportFlags").let {}

    /** 一台小票打印机：一个打印机类接口，一个批量 OUT 端点。 */
    private fun printer(): UsbDevice {
        // Address 0x01 has the direction bit clear, so this is an OUT endpoint: bulk, 64-byte
        // packets.
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val iface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(iface)) }
        return UsbDevice.Builder("/dev/bus/usb/001/005", 0x1234, 0x5678, 0, 0, 0, null, "Thermal", "1", arrayOf(config),
            null, false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    @Test
    fun grantInTheSystemDialogReachesTheHelpersCaller() {
        val device = printer()
        // false: no permission yet, so the helper must request it.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        var granted: Boolean? = null
        UsbDeviceHelper.requestPermission(ctx, device) { granted = it }
        waitFor { granted != null }
        assertEquals(true, granted)
    }

    @Test
    fun grantInTheSystemDialogOpensTheDrawerThroughTheReceiptPrinter() {
        shadowOf(usb).addOrUpdateUsbDevice(printer(), false)
        val printer = ReceiptPrinterService(ctx, PrinterConfig(PrinterType.ESCPOS, ConnectionType.USB))
        var result: Pair<Boolean, String>? = null
        // The printer has no permission either, so the drawer opens only after the grant comes
        // back.
        printer.openCashDrawer { ok, msg -> result = ok to msg }
        waitFor { result != null }
        printer.release()
        // The pair is success and message.
        assertEquals(true to "钱箱已打开", result)
    }

    @Test
    fun scaleConnectOnTheMainThreadGetsTheUsersGrant() {
        System.clearProperty("stub.serial.input")
        shadowOf(usb).addOrUpdateUsbDevice(printer(), false)
        val scale = ScaleCommunicationService(ctx)
        try {
            // Called on the test thread; it must return true once the grant arrives from the
            // shadow's thread.
            assertTrue(scale.connect())
        } finally {
            scale.disconnect()
            // Unregistered after disconnect, in finally, so nothing is left registered for the
            // following tests.
            scale.unregister()
        }
    }

    @Test
    fun aPartialBulkWriteIsNotSentAgainElsewhere() {
        val device = printer()
        // true: permission already held, so the write goes straight to bulkTransfer.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        ShadowPartialUsbConnection.accept = 4
        // Ten bytes 0..9; the connection takes only 4.
        val result = runBlocking { UsbCommunicationUtils.writeToDevice(ctx, device, ByteArray(10) { it.toByte() }) }
        assertFalse(result.success)
        // received stays at 4: the rest is not sent again by another route.
        assertEquals(4, ShadowPartialUsbConnection.received.get())
    }

    @Test
    fun snifferClosesTheConnectionAfterOneChosenCommand() {
        shadowOf(usb).addOrUpdateUsbDevice(printer(), true)
        val sniffer = Robolectric.buildActivity(UsbSnifferActivity::class.java).setup().get()
        sniffer.findViewById<Button>(R.id.testDrawerButton).performClick()
        // Runs the click's posted work so the first dialog shows.
        ShadowLooper.idleMainLooper()
        val choosePrinter = ShadowAlertDialog.getLatestAlertDialog()
        // The first dialog picks the first device; the next dialog replaces it.
        shadowOf(choosePrinter).clickOnItem(0)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== choosePrinter }
        // The second dialog picks the first command.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        waitFor { ShadowPartialUsbConnection.received.get() > 0 }
        // Lets the main thread run the close after the command is written.
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowPartialUsbConnection.closed)
    }

    @Test
    fun afterTheNetworkPrinterDropsTheConnectionALaterPrintReachesIt() {
        // Loopback only, backlog 50, port 0 for a free port.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val afterDrop = AtomicInteger()
        thread(isDaemon = true) {
            // 第一张收到后打印机重启：连接被重置
            server.accept().apply { getInputStream().read(ByteArray(4096)); setSoLinger(true, 0); close() }
            while (true) {
                // accept throws once server.close() runs in finally, which ends the loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Counts bytes on each new connection until end of stream.
                thread(isDaemon = true) { s.getInputStream().use { i -> val b = ByteArray(4096); while (true) afterDrop.addAndGet(i.read(b).takeIf { it >= 0 } ?: break) } }
            }
        }
        val printer = ReceiptPrinterService(ctx, PrinterConfig(PrinterType.ESCPOS, ConnectionType.NETWORK, ipAddress = "127.0.0.1", port = server.localPort))
        // Blocks until the print callback reports.
        fun print(): Boolean {
            var ok: Boolean? = null
            printer.printTestPage { success, _ -> ok = success }
            waitFor { ok != null }
            return ok!!
        }
        try {
            // The first print arrives on the connection that is then reset.
            assertTrue(print())
            // 断开之后，写进旧连接的那一张失败为止
            var tries = 0
            // Writes can still succeed until the reset is noticed, so at most nine more prints,
            // 100 ms apart, may succeed before one fails.
            while (print()) { assertTrue(++tries < 10); Thread.sleep(100) }
            // The print after the failure must succeed on a new connection.
            assertTrue(print())
            // Bytes on a new connection show the later print reached the printer.
            waitFor { afterDrop.get() > 0 }
        } finally {
            // Releases the printer before closing the server socket.
            printer.release()
            server.close()
        }
    }
}
