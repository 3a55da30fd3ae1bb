/*
 * Uploads an order string from the sync task to the orders endpoint. Only after the server reports
 * success is that order marked as synced in the local repository, so a failed upload leaves the
 * stored status unchanged.
 */
package com.selvolix.weighingscale.data.remote

import com.selvolix.weighingscale.data.model.SyncStatus

internal class UploadOrderTask(
    private val task: EnhancedSyncManager.SyncTask,
    private val manager: EnhancedSyncManager
) {
    /**
     * 上传订单数据到远程服务
     * @return 上传结果的 Result 对象
     */
    suspend operator fun invoke(): Result<Unit> {
        val orderData = task.data["orderData"] as? String
            ?: return Result.failure(Exception("订单数据为空"))
        
        // 使用 POST 方法上传订单（使用 orders 端点，复数形式）
        val response = manager.networkClient.post("/api/orders", mapOf("order" to orderData))
        
        return if (response.success) {
            // 更新订单的同步状态
            val orderId = task.data["orderId"] as? String ?: ""
            manager.localRepository.updateOrderSyncStatus(orderId, SyncStatus.SYNCED)
            Result.success(Unit)
        } else {
            Result.failure(Exception(response.error ?: "上传订单失败"))
        }
    }
}
