/*
 * Renders one delivery order of a lazy list by index, and gives DeliveryCard callbacks that
 * already carry that order. Each of the four order callbacks is wrapped in a small class that
 * binds the order, so the card's handlers need no order argument. The invoke operator looks the
 * order up by index, remembers each wrapper keyed on the callback and the order, and passes the
 * order and the wrappers to DeliveryCard.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// ============================================================
// 外卖列表项渲染
// ============================================================
class DeliveryItemContent(
    private val items: List<DeliveryOrder>,
    private val onDeliveryClick: (DeliveryOrder) -> Unit,
    private val onUpdateStatus: (DeliveryOrder, DeliveryStatus) -> Unit,
    private val onAcceptOrder: (DeliveryOrder) -> Unit,
    private val onRejectOrder: (DeliveryOrder) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range makes the list lookup throw.
        val item = items[index]
        // 回调按 (回调, 订单) 缓存，避免每次重组都新建
        val onClick = remember(onDeliveryClick, item) { DeliveryClickAction(onDeliveryClick, item) }
        val onStatus = remember(onUpdateStatus, item) { UpdateStatusAction(onUpdateStatus, item) }
        val onAccept = remember(onAcceptOrder, item) { AcceptOrderAction(onAcceptOrder, item) }
        val onReject = remember(onRejectOrder, item) { RejectOrderAction(onRejectOrder, item) }
        DeliveryCard(
            item,
            onClick,
            onStatus,
            onAccept,
            onReject
        )
    }
}

/**
 * Binds the order so the card's click handler takes no argument.
 */
private class DeliveryClickAction(private val onDeliveryClick: (DeliveryOrder) -> Unit, private val item: DeliveryOrder): () -> Unit {
    override fun invoke() {
        onDeliveryClick(item)
    }
}

/**
 * The status goes to the callback unchanged.
 */
private class UpdateStatusAction(private val onUpdateStatus: (DeliveryOrder, DeliveryStatus) -> Unit, private val item: DeliveryOrder): (DeliveryStatus) -> Unit {
    override fun invoke(status: DeliveryStatus) {
        onUpdateStatus(item, status)
    }
}

/**
 * Binds the order for the accept action, in the same way as DeliveryClickAction.
 */
private class AcceptOrderAction(private val onAcceptOrder: (DeliveryOrder) -> Unit, private val item: DeliveryOrder): () -> Unit {
    override fun invoke() {
        onAcceptOrder(item)
    }
}

/**
 * Counterpart of AcceptOrderAction for rejecting; the bound order is passed through as is.
 */
private class RejectOrderAction(private val onRejectOrder: (DeliveryOrder) -> Unit, private val item: DeliveryOrder): () -> Unit {
    override fun invoke() {
        onRejectOrder(item)
    }
}
