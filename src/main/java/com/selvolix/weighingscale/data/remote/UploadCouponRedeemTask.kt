/*
 * Uploads a coupon redeem record, held as a String under the task's redeemData key, and maps the
 * server's reply to a Result.
 */
package com.selvolix.weighingscale.data.remote

internal class UploadCouponRedeemTask(
    private val task: EnhancedSyncManager.SyncTask,
    private val manager: EnhancedSyncManager
) {
    suspend operator fun invoke(): Result<Unit> {
        val redeemData = task.data["redeemData"] as? String
            ?: return Result.failure(Exception("核销记录为空"))
        
        // The value is sent under the key redeem, not under its task key.
        val response = manager.networkClient.post("/api/coupons/redeem", mapOf("redeem" to redeemData))
        
        return if (response.success) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(response.error ?: "上传优惠券核销失败"))
        }
    }
}
