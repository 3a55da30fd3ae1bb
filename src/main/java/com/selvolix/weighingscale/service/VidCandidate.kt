/*
 * Pairs a USB device with a name, an integer score and reason text.
 */
package com.selvolix.weighingscale.service

import android.hardware.usb.UsbDevice

data class VidCandidate(
    val device: UsbDevice,
    val name: String,
    val score: Int,
    val reasons: String
)
