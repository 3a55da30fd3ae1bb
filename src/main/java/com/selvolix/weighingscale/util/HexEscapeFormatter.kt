package com.selvolix.weighingscale.util

/** 바이트를 {@code \xHH} 형식으로 표기: {@code \x48\x49\x0D} */
object HexEscapeFormatter : ((Byte) -> CharSequence) {
    /**
     * Masking with 0xff keeps bytes two digits: -13 prints \xF3, not \xFFFFFFF3.
     */
    override fun invoke(b: Byte): CharSequence =
        String.format("\\x%02X", b.toInt() and 0xff)
}
