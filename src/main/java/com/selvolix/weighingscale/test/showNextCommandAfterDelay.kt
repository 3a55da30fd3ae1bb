/*
 * Waits 300 ms, then shows the dialog for the command after currentIndex, passing false as the
 * last flag.
 */
package com.selvolix.weighingscale.test

import kotlinx.coroutines.delay

private suspend fun UsbSnifferActivity.showNextCommandAfterDelay(
    deviceName: String,
    commands: List<Pair<String, ByteArray>>,
    endpoint: android.hardware.usb.UsbEndpoint,
    connection: android.hardware.usb.UsbDeviceConnection,
    currentIndex: Int
) {
    delay(300)
    // For example, currentIndex 2 shows the dialog for index 3.
    showNextCommandDialog(deviceName, commands, endpoint, connection, currentIndex + 1, false)
}
