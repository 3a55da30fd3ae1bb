/*
 * Four availability states for a delivery person, each with a display label.
 */
package com.selvolix.weighingscale.ui.pages

enum class DeliveryManStatus(val displayName: String) {
    AVAILABLE("空闲"),
    BUSY("配送中"),
    OFFLINE("离线"),
    ON_VACATION("休假")
}
