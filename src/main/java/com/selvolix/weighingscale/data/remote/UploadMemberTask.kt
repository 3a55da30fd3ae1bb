/*
 * Pushes member data to the member update endpoint, with a points record added only when the task
 * carries one, and wraps success or failure in a Result.
 */
package com.selvolix.weighingscale.data.remote

internal class UploadMemberTask(
    private val task: EnhancedSyncManager.SyncTask,
    private val manager: EnhancedSyncManager
) {
    suspend operator fun invoke(): Result<Unit> {
        val memberData = task.data["memberData"] as? String
            ?: return Result.failure(Exception("会员数据为空"))
        // This key is optional: a missing or non-String value is left out of the body instead of
        // failing the task.
        val pointsRecord = task.data["pointsRecord"] as? String
        
        // The map is mutable so the optional points record can be added after creation.
        val body = mutableMapOf("member" to memberData)
        if (pointsRecord != null) {
            body["pointsRecord"] = pointsRecord
        }
        
        val response = manager.networkClient.post("/api/members/update", body)
        
        return if (response.success) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(response.error ?: "上传会员数据失败"))
        }
    }
}
