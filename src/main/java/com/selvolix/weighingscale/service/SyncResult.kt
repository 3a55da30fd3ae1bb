/*
 * Carries three counts: synced, failed and conflicting items.
 */
package com.selvolix.weighingscale.service

data class SyncResult(
    val synced: Int,
    val failed: Int,
    val conflict: Int
)
