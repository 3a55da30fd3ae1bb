/*
 * Renders a byte as two uppercase hex digits; for example, 10 gives 0A.
 */
package com.selvolix.weighingscale.service

private fun formatByteHex(b: Byte): CharSequence =
    "%02X".format(b)

private object ByteHexFormatter : ((Byte) -> CharSequence) {
    override fun invoke(b: Byte): CharSequence = String.format("%02X", b)
}
