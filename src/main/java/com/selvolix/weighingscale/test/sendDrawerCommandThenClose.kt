/*
 * Sends one named drawer command, waits 500 ms, then closes the connection, logs completion and
 * restores the button.
 */
package com.selvolix.weighingscale.test

import kotlinx.coroutines.delay

private suspend fun UsbSnifferActivity.sendDrawerCommandThenClose(
    name: String,
    data: ByteArray,
    endpoint: android.hardware.usb.UsbEndpoint,
    connection: android.hardware.usb.UsbDeviceConnection
) {
    sendSingleDrawerCommand(name, data, endpoint, connection)
    delay(500)
    // After this line the caller's connection is closed and cannot carry further transfers.
    connection.close()
    appendLog("========== 测试完成 ==========")
    restoreButton()
}
