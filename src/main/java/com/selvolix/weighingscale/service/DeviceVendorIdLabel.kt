/*
 * Formats a device's vendor id as hex, e.g. vendor id 1234 becomes 0x04D2.
 */
package com.selvolix.weighingscale.service

import android.hardware.usb.UsbDevice

private val deviceVendorIdLabel: (UsbDevice) -> String = { d -> "0x" + "%04X".format(d.vendorId) }
