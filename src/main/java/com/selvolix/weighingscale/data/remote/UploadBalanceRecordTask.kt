/*
 * Uploads one balance record string from a sync task's data map to the balance endpoint, and
 * reports the outcome as a Result instead of throwing.
 */
package com.selvolix.weighingscale.data.remote

internal class UploadBalanceRecordTask(
    private val task: EnhancedSyncManager.SyncTask,
    private val manager: EnhancedSyncManager
) {
    suspend operator fun invoke(): Result<Unit> {
        // A missing or non-String value fails at once, before any network call.
        val recordData = task.data["recordData"] as? String
            ?: return Result.failure(Exception("余额记录数据为空"))
        
        val response = manager.networkClient.post("/api/balance/record", mapOf("record" to recordData))
        
        return if (response.success) {
            Result.success(Unit)
        } else {
            // Uses the server's error text when present, else a fixed message.
            Result.failure(Exception(response.error ?: "上传余额记录失败"))
        }
    }
}
