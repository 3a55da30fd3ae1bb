package com.selvolix.weighingscale.service

private object ByteHexFormatter : ((Byte) -> CharSequence) {
    /**
     * Prints without a 0x prefix, and a byte of -1 prints as FF.
     */
    override fun invoke(b: Byte): CharSequence = String.format("%02X", b)
}
