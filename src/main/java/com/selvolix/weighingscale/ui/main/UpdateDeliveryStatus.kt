/*
 * Maps a delivery status to the service's status string and sends it. On success it reloads the
 * deliveries; both outcomes are reported through successMessage.
 */
package com.selvolix.weighingscale.ui.main

import com.selvolix.weighingscale.ui.pages.DeliveryStatus
import kotlinx.coroutines.flow.update

internal suspend fun updateDeliveryStatus(
    status: DeliveryStatus,
    viewModel: MainViewModel,
    deliveryId: String
) {
    val statusStr = when(status) {
        DeliveryStatus.PENDING -> "pending"
        DeliveryStatus.ASSIGNED -> "assigned"
        DeliveryStatus.PICKED_UP -> "picked"
        DeliveryStatus.IN_TRANSIT -> "delivering"
        DeliveryStatus.DELIVERED -> "completed"
        DeliveryStatus.CANCELLED -> "cancelled"
        // CANCELLED and RETURNED both send "cancelled".
        DeliveryStatus.RETURNED -> "cancelled"
    }
    
    // Failure also sets successMessage, holding the exception message.
    viewModel.deliveryService.updateStatus(deliveryId, statusStr)
        .onSuccess {
            // The delivery list is reloaded before the success message is published.
            viewModel.loadDeliveries()
            viewModel._uiState.update {
                it.copy(
                    successMessage = "配送状态已更新"
                )
            }
        }.onFailure { e ->
            viewModel._uiState.update {
                it.copy(
                    successMessage = "状态更新失败: ${e.message}"
                )
            }
        }
}
