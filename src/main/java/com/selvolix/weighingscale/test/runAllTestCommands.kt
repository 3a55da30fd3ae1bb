/*
 * Hands the named command list, endpoint and open connection unchanged to testAllCommandsOneByOne,
 * adding no checks or waits of its own.
 */
package com.selvolix.weighingscale.test

// testCommands is List<Pair<String, ByteArray>>
private fun UsbSnifferActivity.runAllTestCommands(
    deviceName: String,
    testCommands: List<Pair<String, ByteArray>>,
    endpoint: android.hardware.usb.UsbEndpoint,
    connection: android.hardware.usb.UsbDeviceConnection
) {
    testAllCommandsOneByOne(deviceName, testCommands, endpoint, connection)
}
