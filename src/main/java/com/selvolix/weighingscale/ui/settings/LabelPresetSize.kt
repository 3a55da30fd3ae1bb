/*
 * A named width and height pair that, as a data class, compares by all three values.
 */
package com.selvolix.weighingscale.ui.settings

data class LabelPresetSize(
    val label: String,
    val width: Int,
    val height: Int
)
