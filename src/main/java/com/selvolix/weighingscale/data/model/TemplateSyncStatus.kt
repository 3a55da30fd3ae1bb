/*
 * Pairs receipt and label template IDs with their last sync time and sync status.
 */
package com.selvolix.weighingscale.data.model

/**
 * Every field has a default, with the status starting at PENDING.
 */
data class TemplateSyncStatus(
    val receiptTemplateId: String = "",           // 小票模板ID
    val labelTemplateId: String = "",             // 标签模板ID
    
    val lastSyncTime: Long = 0,                   // 最后同步时间
    val syncStatus: SyncStatus = SyncStatus.PENDING // 同步状态
)
