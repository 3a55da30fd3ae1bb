package com.selvolix.weighingscale.service

/**
 * Upload and snapshot download are separate states, and ERROR is distinct from IDLE.
 */
enum class SyncState {
    IDLE,                // 空闲
    SYNCING,             // 上行同步中
    SNAPSHOT_PULLING,    // 下行快照拉取中
    ERROR                // 同步出错
}
