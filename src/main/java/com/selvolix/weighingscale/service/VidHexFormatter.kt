/*
 * Formats a vendor id the same way, so 255 becomes 0x00FF.
 */
package com.selvolix.weighingscale.service

private object VidHexFormatter : ((Int) -> CharSequence) {
    override fun invoke(v: Int): CharSequence = "0x" + String.format("%04X", v)
}
