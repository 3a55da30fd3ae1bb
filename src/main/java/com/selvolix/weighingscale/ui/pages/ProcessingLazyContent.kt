/*
 * Builds a lazy list's content as a function object, emitting one ProcessingOrderCard per order in
 * the current state, with two callbacks that pass the order's id to the view model.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State

private class ProcessingLazyContent(
    private val stateDelegate: State<ProcessingState>,
    private val viewModel: ProcessingViewModel,
    private val branchId: String
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The state is read on each invoke rather than captured once, so every call lists the
        // orders present at that moment; an empty list emits no items.
        val orders = stateDelegate.value.orders
        scope.items(orders) { order ->
            ProcessingOrderCard(
                order,
                { viewModel.executeOrder(order.id, branchId) },
                { viewModel.loadOrderDetail(order.id) }
            )
        }
    }
}
