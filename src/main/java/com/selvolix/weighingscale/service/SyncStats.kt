/*
 * Holds sync statistics; every field defaults to zero when not supplied.
 */
package com.selvolix.weighingscale.service

data class SyncStats(
    val pendingCount: Int = 0,       // 待同步数量
    val totalSynced: Int = 0,        // 累计已同步
    val lastSyncTime: Long = 0       // 最后同步时间
)
