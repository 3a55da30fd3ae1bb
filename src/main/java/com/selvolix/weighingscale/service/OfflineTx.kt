package com.selvolix.weighingscale.service

/**
 * 离线交易记录
 */
data class OfflineTx(
    val queueNo: String = "OFQ" + System.currentTimeMillis() + (100000..999999).random(),
    val txType: String,
    val data: Any,
    val timestamp: Long = System.currentTimeMillis(),
    var retryCount: Int = 0        // 重试次数
)
