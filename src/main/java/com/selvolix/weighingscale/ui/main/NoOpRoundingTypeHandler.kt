/*
 * Rounding-type callback that ignores every value it receives.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.RoundingType

private object NoOpRoundingTypeHandler : (RoundingType) -> Unit {
    override fun invoke(it: RoundingType) {}
}
