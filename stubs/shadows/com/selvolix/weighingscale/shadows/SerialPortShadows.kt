// Stand-in for the device's own serial ports (/dev/tty*), which this machine lacks: Robolectric shadows installed for every run by src/test/resources/robolectric.properties.
package com.selvolix.weighingscale.shadows

import com.selvolix.weighingscale.service.NativeSerialPort
import com.selvolix.weighingscale.util.CashBoxUtil
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The scale on a native port: like the usb-serial stand-in it reads the bytes of the file named by the system property
 * `stub.serial.input` (what a scale would send; bytes appended to the file later arrive as later frames). Without it
 * the port does not exist. Nothing under /dev is opened, chmod-ed or configured; writes are dropped.
 */
@Implements(NativeSerialPort::class)
class ShadowNativeSerialPort {
    private var input: FileInputStream? = null

    @Implementation
    fun open() {
        val path = System.getProperty("stub.serial.input") ?: throw Exception("Device file does not exist: no stub.serial.input")
        input = FileInputStream(path)
    }

    @Implementation
    fun read(buffer: ByteArray): Int = try { input?.read(buffer) ?: -1 } catch (e: Exception) { -1 }

    @Implementation
    fun write(data: ByteArray) {}

    @Implementation
    fun close() {
        input?.close()
        input = null
    }
}

/** The cash drawer on a native port: the device's /dev ports are absent here, so opening one fails and the shell fallback finds none. */
@Implements(CashBoxUtil::class)
class ShadowCashBoxUtil {
    @Implementation
    fun openSerialPort(path: String): Boolean = false

    @Implementation
    fun tryShellCommand(): Boolean = false
}
