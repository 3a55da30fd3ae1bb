package com.selvolix.weighingscale.service

/**
 * Always two uppercase hex digits: 10 gives 0A, byte -1 gives FF.
 */
private fun formatByteHex(b: Byte): CharSequence =
    "%02X".format(b)
