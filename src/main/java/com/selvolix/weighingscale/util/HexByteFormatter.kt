package com.selvolix.weighingscale.util

/** 바이트를 접두어 없는 2자리 HEX로 표기 (예: {@code 0D}) */
object HexByteFormatter : ((Byte) -> CharSequence) {
    /**
     * Masking with 0xff keeps negatives two digits: -13 prints F3, not FFFFFFF3.
     */
    override fun invoke(b: Byte): CharSequence =
        String.format("%02X", b.toInt() and 0xff)
}
