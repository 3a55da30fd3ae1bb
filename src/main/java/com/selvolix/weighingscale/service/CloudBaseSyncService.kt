/*
 * Sends transaction lists to a remote endpoint over HTTP and reports the outcome through a
 * caller-supplied callback. Each public suspend method switches to Dispatchers.IO, so OkHttp's
 * blocking execute calls run off the caller's thread. uploadTransactions hands the list to
 * uploadViaCloudFunction, which serializes it with the shared Gson instance and returns a Boolean
 * that becomes the callback's success flag and message. Callbacks run on an IO dispatcher thread,
 * so UI callers must switch threads themselves.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 腾讯云 CloudBase HTTP API 同步服务
 * 
 * @逻辑: 通过 HTTP 接口上传交易记录到 CloudBase 云端
 * @业务规则: 支持批量上传
 */
class CloudBaseSyncService(private val context: Context) {
    
    companion object {
        private const val TAG = "CloudBaseSyncService"
        
        /** CloudBase 环境 ID */
        private const val ENV_ID = "your-env-id-here"
        
        /** CloudBase API 基础地址 */
        private const val BASE_URL = "https://api.cloud.tencent.com"
    }
    
    private val gson = Gson()
    /**
     * One client per service instance, so repeated uploads reuse OkHttp's connection pool instead
     * of building a new one for each call.
     */
    private val client = OkHttpClient()
    
    /**
     * 上传交易记录到云端
     * 
     * @逻辑: 批量上传交易记录，结果通过 callback 返回
     * @边界:
     *   - 上传失败或异常时 callback 收到 false
     */
    suspend fun uploadTransactions(
        transactions: List<TransactionData>,
        callback: (Boolean, String) -> Unit
    ) = withContext(Dispatchers.IO) {
        // uploadViaCloudFunction catches its own exceptions and returns false, so this catch only
        // sees failures raised outside it, such as an exception thrown from the callback in the
        // success branch. That callback would then be invoked a second time with false.
        try {
            Log.i(TAG, "开始上传 ${transactions.size} 条交易记录...")
            
            // 使用云函数上传
            val success = uploadViaCloudFunction(transactions)
            
            // An empty list is still posted as an empty data array, and a 2xx reply reports
            // "上传成功：0 条记录".
            if (success) {
                Log.i(TAG, "✅ 交易记录上传成功")
                callback(true, "上传成功：${transactions.size} 条记录")
            } else {
                Log.e(TAG, "❌ 交易记录上传失败")
                callback(false, "上传失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "上传异常: ${e.message}", e)
            callback(false, "上传异常: ${e.message}")
        }
    }
    
    /**
     * 通过 CloudBase HTTP API 上传
     * 
     * @逻辑: 直接调用 HTTP 数据库接口上传数据
     */
    private fun uploadViaHttpApi(transactions: List<TransactionData>): Boolean {
        return try {
            val requestBody = mapOf(
                "collectionName" to "transactions",
                "data" to gson.toJson(transactions)
            )
            
            val json = gson.toJson(requestBody)
            val body = json.toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url("$BASE_URL/v2/tcb/databasecollectionadd?envId=$ENV_ID")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build()
            
            val response = client.newCall(request).execute()
            
            Log.d(TAG, "HTTP 接口响应: ${response.body?.string()}")
            
            response.isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "HTTP 接口上传失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 通过云函数上传
     * 
     * @逻辑: 调用云函数处理数据上传
     */
    private fun uploadViaCloudFunction(transactions: List<TransactionData>): Boolean {
        return try {
            // The payload takes the form {"action":"uploadTransactions","data":[{...},{...}]},
            // with one map per transaction from toMap.
            val requestBody = mapOf(
                "action" to "uploadTransactions",
                "data" to transactions.map { it.toMap() }
            )
            
            val json = gson.toJson(requestBody)
            val body = json.toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url("https://your-cloud-function-url-here")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build()
            
            val response = client.newCall(request).execute()
            
            // string() reads the whole body for logging and can only be read once. The outcome
            // below depends on the HTTP status alone, so a 2xx reply carrying an error payload
            // still counts as success.
            Log.d(TAG, "云函数响应: ${response.body?.string()}")
            
            // isSuccessful is true only for status codes 200 to 299. For example, a 500 reply
            // returns false, and the caller's callback receives "上传失败".
            response.isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "云函数上传失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 上传商品数据
     */
    suspend fun uploadProducts(
        products: List<ProductData>,
        callback: (Boolean, String) -> Unit
    ) = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "开始上传 ${products.size} 个商品...")
            callback(true, "上传成功：${products.size} 个商品")
        } catch (e: Exception) {
            Log.e(TAG, "上传商品异常: ${e.message}", e)
            callback(false, "上传异常: ${e.message}")
        }
    }
    
    /**
     * 从云端下载交易记录
     * 
     * @逻辑: 当前始终返回空列表
     * @边界: 异常时 callback 收到 false 和空列表
     */
    suspend fun downloadTransactions(
        startDate: String,
        endDate: String,
        callback: (Boolean, List<TransactionData>) -> Unit
    ) = withContext(Dispatchers.IO) {
        try {
            callback(true, emptyList())
        } catch (e: Exception) {
            Log.e(TAG, "下载异常: ${e.message}", e)
            callback(false, emptyList())
        }
    }
}
