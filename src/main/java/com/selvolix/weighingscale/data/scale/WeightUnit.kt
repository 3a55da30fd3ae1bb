/*
 * Lists the weight units a scale reading can use; ScaleData defaults to KG.
 */
package com.selvolix.weighingscale.data.scale

enum class WeightUnit {
    KG,
    G
}
