/*
 * Passes the device and its name straight to testPrinterForDrawer.
 */
package com.selvolix.weighingscale.test

private suspend fun UsbSnifferActivity.testPrinterAfterCheck(
    deviceName: String,
    device: android.hardware.usb.UsbDevice
) {
    testPrinterForDrawer(deviceName, device)
}
