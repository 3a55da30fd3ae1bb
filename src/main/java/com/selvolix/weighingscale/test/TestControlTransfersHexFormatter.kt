/*
 * Turns one byte into two uppercase hex digits, e.g. -1 gives FF.
 */
package com.selvolix.weighingscale.test

private object TestControlTransfersHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
