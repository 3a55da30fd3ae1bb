/*
 * Sends a coupon issue to the coupon endpoint. The distribution and member coupon strings from the
 * task data must both be present, and the server response becomes a Result.
 */
package com.selvolix.weighingscale.data.remote

internal class UploadCouponIssueTask(
    private val task: EnhancedSyncManager.SyncTask,
    private val manager: EnhancedSyncManager
) {
    suspend operator fun invoke(): Result<Unit> {
        // The keys are checked in order, so when both are missing the distribution error is the
        // one reported.
        val distribution = task.data["distribution"] as? String
            ?: return Result.failure(Exception("发放记录为空"))
        val memberCoupon = task.data["memberCoupon"] as? String
            ?: return Result.failure(Exception("优惠券数据为空"))
        
        // Both strings keep their task key names in the request body.
        val body = mapOf("distribution" to distribution, "memberCoupon" to memberCoupon)
        val response = manager.networkClient.post("/api/coupons/issue", body)
        
        return if (response.success) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(response.error ?: "上传优惠券发放失败"))
        }
    }
}
