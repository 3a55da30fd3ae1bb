// Stand-in for the cash drawer's device ports (/dev/tty*, /dev/usb/*, /dev/bus/usb/*) and the device's shell commands (chmod, stty, modprobe, sh -c), which this machine lacks: Robolectric shadows installed for every run by src/test/resources/robolectric.properties.
package com.selvolix.weighingscale.shadows

import android.hardware.usb.UsbDevice
import com.selvolix.weighingscale.service.CashDrawerSerialHelper
import com.selvolix.weighingscale.service.ChinaCashDrawerController
import com.selvolix.weighingscale.test.CashDrawerDiagnosisActivity
import com.selvolix.weighingscale.test.CashDrawerSerialTestActivity
import com.selvolix.weighingscale.util.CashBoxController
import java.io.FileNotFoundException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The message opening a device node without its device fails with (what FileOutputStream throws). */
private fun absent(path: String) = FileNotFoundException("$path (No such device or address)").message

/** The screen's own private log line. */
private fun log(activity: Any, msg: String) {
    ReflectionHelpers.callInstanceMethod<Unit>(activity, "log", ClassParameter.from(String::class.java, msg))
}

/** The direct drawer (CashDrawerService's fallback): no serial device is found, none is written; a USB device has no serial node. */
@Implements(ChinaCashDrawerController::class)
class ShadowChinaCashDrawerController {
    @Implementation
    fun findSerialDevicePath(): String? = null

    @Implementation
    fun sendViaSerialPort(devicePath: String, command: ByteArray): Boolean = false

    @Implementation
    fun findDeviceNodeForUsbDevice(device: UsbDevice): String? = null
}

/** The drawer on a configured serial port (CashDrawerService, the debug console's 测试钱箱 with a port): the port is absent, so it does not open. */
@Implements(CashDrawerSerialHelper::class)
class ShadowCashDrawerSerialHelper {
    @Implementation
    fun openPort(portPath: String, serialParams: CashDrawerSerialHelper.SerialParams): Boolean = false

    @Implementation
    fun configurePortViaStty(portPath: String, params: CashDrawerSerialHelper.SerialParams) {}
}

/** The debug console's drawer buttons (检测钱箱, 经打印机开钱箱, 扫描钱箱): no drawer or USB printer node is found, no script or write reaches one. */
@Implements(CashBoxController::class)
class ShadowCashBoxController {
    @Implementation
    fun findCashDrawerDevice(): String? = null

    @Implementation
    fun tryDTRPulse(devicePath: String): Boolean = false

    @Implementation
    fun tryDirectWrite(devicePath: String): Boolean = false

    @Implementation
    fun findUsbPrinterDevices(): List<String> = emptyList()

    @Implementation
    fun sendToUsbPrinter(devicePath: String): Boolean = false

    @Implementation
    fun trySendCommand(devicePath: String, command: ByteArray): Boolean = false

    @Implementation
    fun tryDTRPulseWithCommand(devicePath: String, command: ByteArray): Boolean = false
}

/** The drawer diagnosis screen: no shell command runs (it prints nothing); the tty node is absent, so both commands fail as the screen logs a failed write. */
@Implements(CashDrawerDiagnosisActivity::class)
class ShadowCashDrawerDiagnosisActivity : ShadowActivity() {
    @RealObject private lateinit var activity: CashDrawerDiagnosisActivity

    @Implementation
    fun runCommand(cmd: String): String = ""

    @Implementation
    fun tryOpenViaTTY(ttyPath: String) {
        for (index in 0..1) log(activity, "  ❌ TTY命令${index + 1}失败: ${absent(ttyPath)}")
    }
}

/** The drawer serial-port test screen: no shell command runs (it prints nothing); the port is absent, so each command fails as the screen logs a failed write. */
@Implements(CashDrawerSerialTestActivity::class)
class ShadowCashDrawerSerialTestActivity : ShadowActivity() {
    @RealObject private lateinit var activity: CashDrawerSerialTestActivity

    @Implementation
    fun runCommand(cmd: String): String = ""

    @Implementation
    fun sendCommandAndCheck(portPath: String, command: ByteArray, config: String, commandName: String): Boolean {
        log(activity, "$commandName - ${absent(portPath)}")
        return false
    }
}
