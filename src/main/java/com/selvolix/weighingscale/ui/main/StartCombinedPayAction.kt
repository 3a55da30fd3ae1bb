/*
 * Adapts MainViewModel.startCombinedPay into a callback taking a list of Payment parts, passing
 * that same list reference on.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.Payment

internal class StartCombinedPayAction(
    private val viewModel: MainViewModel,
) : Function1<List<Payment>, Unit> {
    override fun invoke(parts: List<Payment>) {
        viewModel.startCombinedPay(parts)
    }
}
