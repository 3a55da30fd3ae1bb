/*
 * Formats axis values by truncating toward zero, so -2.7 shows -2.
 */
package com.selvolix.weighingscale.ui.components

private object PosBarAxisFormatter : (Double) -> String {
    override fun invoke(value: Double): String = value.toInt().toString()
}
