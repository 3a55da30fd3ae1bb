/*
 * Immutable state for the processing orders screen; null stats or detailOrder means none is set,
 * and isLoading starts false.
 */
package com.selvolix.weighingscale.ui.pages

data class ProcessingState(
    val orders: List<ProcessingOrder> = emptyList(),
    val stats: ProcessingStats? = null,
    val detailOrder: ProcessingOrder? = null,
    val detailItems: List<ProcessingOrderItem> = emptyList(),
    val isLoading: Boolean = false
)
