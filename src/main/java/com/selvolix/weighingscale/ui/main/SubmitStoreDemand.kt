/*
 * Forwards demand items, a type string and a (Boolean, String) result callback to the view model's
 * submitStoreDemand, with the callback passed by name.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.data.model.DemandItem

internal class SubmitStoreDemand(
    private val viewModel: MainViewModel,
) : (List<DemandItem>, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(items: List<DemandItem>, type: String, cb: (Boolean, String) -> Unit) =
        viewModel.submitStoreDemand(items, type, cb = cb)
}
