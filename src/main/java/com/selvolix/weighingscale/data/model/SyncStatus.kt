package com.selvolix.weighingscale.data.model

/**
 * Sync Status
 */
enum class SyncStatus {
    /**
     * Reordering these states changes their ordinal values; renaming changes name().
     */
    PENDING,    // Waiting to sync
    SYNCING,    // Sync in progress
    SYNCED,     // Successfully synced
    FAILED      // Sync failed
}
