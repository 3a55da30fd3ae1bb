/*
 * Records one member balance entry with its type, amount, balance, payment and operator details;
 * defaults give a random UUID id and a createdAt taken from System.currentTimeMillis() at
 * construction, and orderId is the only nullable field.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

data class BalanceRecord(
    val id: String = UUID.randomUUID().toString(),
    val memberId: String = "",
    val memberCard: String = "",
    val type: BalanceRecordType = BalanceRecordType.RECHARGE,
    val amount: Double = 0.0,
    val balance: Double = 0.0,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val orderId: String? = null,
    val transactionId: String = "",
    val description: String = "",
    val operatorId: String = "",
    val operatorName: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
