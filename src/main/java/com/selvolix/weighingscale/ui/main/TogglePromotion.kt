/*
 * Callback that sets a promotion's enabled flag by id through togglePromotionLocal.
 */
package com.selvolix.weighingscale.ui.main

internal class TogglePromotion(
    private val viewModel: MainViewModel,
) : (String, Boolean) -> Unit {
    override fun invoke(id: String, enabled: Boolean) = viewModel.togglePromotionLocal(id, enabled)
}
