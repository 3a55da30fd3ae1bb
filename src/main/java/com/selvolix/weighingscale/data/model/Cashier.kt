/*
 * Holds one cashier as an immutable value, tied to a branch by a plain branchId string rather than
 * a Branch object.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * The id defaults to a fresh random UUID, and lastLoginAt is null by default.
 */
data class Cashier(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val code: String = "",
    val pin: String = "",
    val branchId: String = "",
    val role: CashierRole = CashierRole.CASHIER,
    val status: CashierStatus = CashierStatus.ACTIVE,
    val lastLoginAt: Long? = null
)
