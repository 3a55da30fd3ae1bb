/*
 * Order callback that launches refundOrder on viewModelScope, so it returns at once and the refund
 * stops if the view model is cleared.
 */
package com.selvolix.weighingscale.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import com.selvolix.weighingscale.data.model.Order

internal class RefundOrder(
    private val viewModel: MainViewModel,
) : (Order) -> Unit {
    override fun invoke(order: Order) { viewModel.viewModelScope.launch { viewModel.refundOrder(order) } }
}
