/*
 * Describes a delivery zone with its fee, free-delivery threshold, time estimate, branch and
 * boundary polygon; each new instance gets a random id unless one is passed.
 */
package com.selvolix.weighingscale.ui.pages

import java.util.UUID

data class DeliveryZone(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val type: ZoneType = ZoneType.STANDARD,
    val deliveryFee: Double = 0.0,
    val minFreeDeliveryAmount: Double = 0.0,
    val estimatedDeliveryMinutes: Int = 30,
    val polygon: List<GeoPoint> = emptyList(),
    val branchId: String = "",
)
