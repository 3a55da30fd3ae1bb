/*
 * Formats a device's vendor id as zero-padded uppercase hex with a 0x prefix.
 */
package com.selvolix.weighingscale.service

import android.hardware.usb.UsbDevice

private val deviceVendorIdLabelCopy: (UsbDevice) -> String = { d -> "0x" + "%04X".format(d.vendorId) }
