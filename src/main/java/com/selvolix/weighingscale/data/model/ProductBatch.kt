/*
 * Describes one received batch of stock: its quantity, purchase cost, optional production and
 * expiry dates, storage location and supplier.
 */
package com.selvolix.weighingscale.data.model

data class ProductBatch(
    val batchNo: String,
    val quantity: Int,
    val cost: Double, // 进价
    val productionDate: Long? = null, // 生产日期
    val expiryDate: Long? = null, // 有效期至
    val warehouseLocation: String = "", // 仓库位置
    val supplier: String = "", // 供应商
    val receivedAt: Long = System.currentTimeMillis() // 入库时间
)
