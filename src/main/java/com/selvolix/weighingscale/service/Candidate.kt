/*
 * Bundles a USB device with a display name, integer score and reasons.
 */
package com.selvolix.weighingscale.service

import android.hardware.usb.UsbDevice

data class Candidate(val device: UsbDevice, val name: String, val score: Int, val reasons: List<String>)
