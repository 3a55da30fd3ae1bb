package com.selvolix.weighingscale.data.scale

/**
 * Parsed data from the scale
 */
data class ScaleData(
    val weight: Double = 0.0,         // Weight value in current unit
    val isStable: Boolean = false,    // Whether weight is stable
    val isZero: Boolean = false,      // Whether weight is at zero
    val isOverload: Boolean = false,  // Whether overloaded
    val isUnderload: Boolean = false, // Whether underloaded
    val unit: WeightUnit = WeightUnit.KG,
    val rawData: String = "",         // Raw data string
    val timestamp: Long = System.currentTimeMillis()
)
