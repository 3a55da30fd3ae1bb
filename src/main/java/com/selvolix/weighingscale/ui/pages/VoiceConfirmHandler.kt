/*
 * Binds the view model and branch id into a callback that passes name, price, unit and category on
 * to confirmCreate.
 */
package com.selvolix.weighingscale.ui.pages

private fun voiceConfirmHandler(
    viewModel: VoiceProductViewModel,
    branchId: String,
): (String, Double, String, String) -> Unit = { name, price, unit, category ->
    viewModel.confirmCreate(branchId, name, price, unit, category)
}
