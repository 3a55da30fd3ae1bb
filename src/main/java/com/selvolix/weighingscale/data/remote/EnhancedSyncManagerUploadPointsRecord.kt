/*
 * Posts the task's recordData string to /api/points/record and reports the outcome as a Result.
 */
package com.selvolix.weighingscale.data.remote

internal suspend fun EnhancedSyncManager.uploadPointsRecordTask(task: EnhancedSyncManager.SyncTask): Result<Unit> {
    // A missing or non-string recordData fails the task without posting.
    val recordData = task.data["recordData"] as? String

    return if (recordData != null) {
        val response = networkClient.post(
            "/api/points/record",
            mapOf("record" to recordData)
        )
        if (response.success) Result.success(Unit)
        else Result.failure(Exception(response.error ?: "上传积分记录失败"))
    } else {
        Result.failure(Exception("积分记录数据为空"))
    }
}
