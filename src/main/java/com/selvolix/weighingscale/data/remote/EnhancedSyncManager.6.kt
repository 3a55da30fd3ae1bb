package com.selvolix.weighingscale.data.remote

import android.content.Context
import android.util.Log
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class EnhancedSyncManager private constructor(private val context: Context) {

    private val networkClient = NetworkClient(context)
    private val localRepository = OfflineRepository(context)

    private val gson = com.google.gson.GsonBuilder()
        .serializeNulls()
        .registerTypeAdapter(Any::class.java, ApiDataDeserializer())
        .create()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        @Volatile
        private var instance: EnhancedSyncManager? = null

        fun getInstance(context: Context): EnhancedSyncManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold on to a
                // shorter-lived context.
                instance ?: EnhancedSyncManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Fetches receipt and label templates, stores them in the local repository
     * and returns the number of templates saved.
     */
    private suspend fun syncTemplates(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            var count = 0

            // A response that is not an ApiResponse throws here and reaches the outer catch;
            // templates saved before that stay saved.
            val receiptResponse = networkClient.get("/api/sync/receipt-templates") as ApiResponse
            // An unsuccessful response skips the save, and label sync still runs.
            if (receiptResponse.success) {
                val templates = try {
                    // A blank string becomes null and yields an empty list.
                    var currentData = when (val data = receiptResponse.data) {
                        is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                        else -> data
                    }
                    // Unwrap up to three levels of nested container objects
                    var depth = 0
                    while (depth < 3 && currentData is Map<*, *>) {
                        val map = currentData as Map<String, Any?>
                        // Keys are tried in this order on each level; when none is present the
                        // loop breaks and keeps the current map rather than setting it to null.
                        currentData = map["data"] ?: map["list"] ?: map["members"]
                            ?: map["promotions"] ?: map["coupons"] ?: map["rows"] ?: break
                        depth++
                    }
                    // A map reaches here only when three levels were unwrapped and a container
                    // still remains, or when no key matched, which gives an empty list.
                    when (currentData) {
                        is List<*> -> currentData.filterIsInstance<ReceiptTemplate>()
                        is Map<*, *> -> {
                            val map = currentData as Map<String, Any?>
                            (map["list"] ?: map["members"] ?: map["promotions"]
                                ?: map["coupons"] ?: map["rows"] ?: map["data"])
                                .let { (it as? List<*>)?.filterIsInstance<ReceiptTemplate>() ?: emptyList() }
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    // A parse failure still saves an empty list and adds zero, and label sync
                    // still runs.
                    emptyList<ReceiptTemplate>()
                }
                localRepository.saveReceiptTemplates(templates)
                count += templates.size
            }

            val labelResponse = networkClient.get("/api/sync/label-templates") as ApiResponse
            if (labelResponse.success) {
                val templates = try {
                    var currentData = when (val data = labelResponse.data) {
                        is String -> if (data.isNotBlank()) gson.fromJson(data, Any::class.java) else null
                        else -> data
                    }
                    // Unwrap up to three levels of nested container objects
                    var depth = 0
                    while (depth < 3 && currentData is Map<*, *>) {
                        val map = currentData as Map<String, Any?>
                        currentData = map["data"] ?: map["list"] ?: map["members"]
                            ?: map["promotions"] ?: map["coupons"] ?: map["rows"] ?: break
                        depth++
                    }
                    when (currentData) {
                        is List<*> -> currentData.filterIsInstance<LabelTemplate>()
                        is Map<*, *> -> {
                            val map = currentData as Map<String, Any?>
                            (map["list"] ?: map["members"] ?: map["promotions"]
                                ?: map["coupons"] ?: map["rows"] ?: map["data"])
                                .let { (it as? List<*>)?.filterIsInstance<LabelTemplate>() ?: emptyList() }
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("EnhancedSyncManager", "解析数据文件列表失败", e)
                    emptyList<LabelTemplate>()
                }
                localRepository.saveLabelTemplates(templates)
                count += templates.size
            }

            // The count is the sum of both saves, for example 3 receipt plus 2 label templates
            // gives 5.
            Result.success(count)
        } catch (e: Exception) {
            Log.e("EnhancedSyncManager", "同步模板异常", e)
            Result.failure(e)
        }
    }
}
