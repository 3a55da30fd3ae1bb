/*
 * Formats a product id as 0x plus at least four uppercase hex digits, so 4660 becomes 0x1234.
 */
package com.selvolix.weighingscale.service

private object PidHexFormatter : ((Int) -> CharSequence) {
    override fun invoke(p: Int): CharSequence = "0x" + String.format("%04X", p)
}
