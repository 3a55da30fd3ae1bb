/*
 * Builds processing orders from input lines and hands them to an offline sync manager, asks that
 * manager to execute orders, and switches on the detail view. Screen state is published as a
 * read-only StateFlow over a private mutable flow, while the new-order and detail flags live in
 * Compose snapshot state. Each action runs in viewModelScope, so its work is cancelled when the
 * view model is cleared.
 */
package com.selvolix.weighingscale.ui.pages

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.service.OfflineSyncManager
import com.selvolix.weighingscale.service.ProcessingItem
import com.selvolix.weighingscale.service.ProcessingOrderParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProcessingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal rather than private, so code in the same module can reach the manager directly.
     */
    internal val syncManager = OfflineSyncManager.getInstance(application)

    private val _state = MutableStateFlow(ProcessingState())
    /**
     * Callers only read this view, so only this class can change the state.
     */
    val state: StateFlow<ProcessingState> = _state.asStateFlow()

    /**
     * Being Compose state, writing this flag recomposes any UI that reads it.
     */
    var showNewOrder by mutableStateOf(false)

    var showDetail by mutableStateOf(false)

    fun loadOrderDetail(orderId: Long) {
        viewModelScope.launch {
            showDetail = true
        }
    }

    fun createOrder(
        branchId: String,
        type: String,
        outputQty: Double,
        wasteRate: Double,
        items: List<ProcessingInputItem>
    ) {
        viewModelScope.launch {
            // Every line is tagged as an "input" item, with its name as the product name and its
            // unit price as the unit price. An empty list still produces an order with no items.
            val processingItems = items.map { item ->
                ProcessingItem(
                    item_type = "input",
                    product_name = item.name,
                    quantity = item.quantity,
                    unit_price = item.unitPrice
                )
            }
            val orderParams = ProcessingOrderParams(
                branch_id = branchId,
                type = type,
                expected_output_quantity = outputQty,
                theoretical_waste_rate = wasteRate,
                items = processingItems
            )
            // Callers get no result, because the launch returns before the order is handed over.
            syncManager.createProcessingOrder(orderParams)
        }
    }

    fun executeOrder(orderId: Long, branchId: String) {
        viewModelScope.launch {
            syncManager.executeProcessing(orderId, 0.0, 0.0)
        }
    }

    fun filterByType(type: String?) {
    }
}
