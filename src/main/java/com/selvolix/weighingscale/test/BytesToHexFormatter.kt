/*
 * Turns one byte into two uppercase hex digits, so -1 gives FF.
 */
package com.selvolix.weighingscale.test

/**
 * 字节转十六进制格式化辅助类
 */
internal object BytesToHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return String.format("%02X", byte)
    }
}
