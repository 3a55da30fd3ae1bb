/*
 * Formats a byte as two uppercase hex digits; a byte of -1 gives FF.
 */
package com.selvolix.weighingscale.service

private fun formatPasswordByte(b: Byte): CharSequence =
    "%02X".format(b)
