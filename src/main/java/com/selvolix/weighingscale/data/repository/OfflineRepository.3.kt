package com.selvolix.weighingscale.data.repository

import android.content.Context
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.model.isValidOrder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineRepository(private val context: Context) {

    private val TAG = "OfflineRepository"

    private val gson = Gson()

    // ============ 活动数据目录 ============

    // 当前目录：外部公共目录 Download/SelvoLix
    private val dataDir: File get() {
        return File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS), "SelvoLix").apply { mkdirs() }
    }

    // Download/SelvoLix 目录（固定，用于自动保存备份文件）
    private val downloadDir: File get() {
        return File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "SelvoLix"
        ).also { if (!it.exists()) it.mkdirs() }
    }

    // ============ 订单 ============

    private suspend fun readOrdersFile(): List<Order> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "orders.json")
            if (file.exists()) {
                val type = object : TypeToken<List<Order>>() {}.type
                gson.fromJson<List<Order>>(file.readText(), type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get orders: ${e.message}")
            emptyList()
        }
    }

    /**
     * 读取本地订单：按 ID 去重并剔除无效订单，有变化时回写文件
     */
    suspend fun getOrders(): List<Order> = withContext(Dispatchers.IO) {
        val raw = readOrdersFile()
        if (raw.isEmpty()) return@withContext emptyList()
        // 同一 ID 以最后出现的为准
        val byId = LinkedHashMap<String, Order>()
        for (order in raw) {
            byId[order.id] = order
        }
        val cleaned = byId.values.filter { it.isValidOrder() }
        if (cleaned.size != raw.size) {
            try {
                File(dataDir, "orders.json").writeText(gson.toJson(cleaned))
                Log.w(
                    TAG,
                    "本地订单库已清理：${raw.size} → ${cleaned.size} 条（重复 ${raw.size - byId.size} 条、空订单 ${byId.size - cleaned.size} 条）"
                )
            } catch (e: Exception) {
                Log.e(TAG, "回写清理后的订单失败: ${e.message}")
            }
        }
        cleaned
    }

    suspend fun getPendingOrders(): List<Order> {
        return getOrders().filter {
            it.syncStatus == SyncStatus.PENDING || it.syncStatus == SyncStatus.FAILED
        }
    }

    suspend fun getTodayOrders(): List<Order> {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        return getOrders().filter {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it.createdAt)) == today &&
                it.status == OrderStatus.PAID
        }
    }

    suspend fun updateOrderSyncStatus(orderId: String, status: SyncStatus) {
        withContext(Dispatchers.IO) {
            val orders = getOrders().toMutableList()
            val index = orders.indexOfFirst { it.id == orderId }
            if (index >= 0) {
                orders[index] = orders[index].copy(syncStatus = status)
                File(dataDir, "orders.json").writeText(gson.toJson(orders))
            }
        }
    }

    // ============ 挂单 ============

    suspend fun saveSuspendedOrder(order: Order): Int = withContext(Dispatchers.IO) {
        try {
            val list = getSuspendedOrders().toMutableList()
            val suspended = order.copy(
                status = OrderStatus.SUSPENDED,
                updatedAt = System.currentTimeMillis()
            )
            val index = list.indexOfFirst { it.id == suspended.id }
            if (index >= 0) {
                list[index] = suspended
            } else {
                list.add(suspended)
            }
            File(dataDir, "suspended.json").writeText(gson.toJson(list))
            Log.d(TAG, "Suspended order saved: ${order.orderNo}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save suspended order: ${e.message}")
        }
    }

    suspend fun getSuspendedOrders(): List<Order> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "suspended.json")
            if (file.exists()) {
                val type = object : TypeToken<List<Order>>() {}.type
                gson.fromJson<List<Order>>(file.readText(), type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private val backupSdf = SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA)

    /**
     * 自动保存配置时间戳文件到 Download/SelvoLix/
     * 文件名：selvolix_config_yyyyMMdd_HHmm.json
     */
    suspend fun saveConfigToDownload(json: String) = withContext(Dispatchers.IO) {
        try {
            val timestamp = backupSdf.format(Date())
            val file = File(downloadDir, "selvolix_config_$timestamp.json")
            file.writeText(json)
            Log.d(TAG, "自动备份已保存: ${file.absolutePath}")
            // 清理旧备份，只保留最新 3 个
            cleanupOldConfigBackups(3)
        } catch (e: Exception) {
            Log.e(TAG, "自动备份到 Download 失败: ${e.message}")
        }
    }

    /**
     * 扫描 Download/SelvoLix/ 中的 selvolix_config_*.json，按修改时间降序
     */
    suspend fun listDownloadConfigFiles(): List<File> = withContext(Dispatchers.IO) {
        downloadDir.listFiles { f -> f.name.startsWith("selvolix_config_") && f.name.endsWith(".json") }
            ?.toList()
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /**
     * 从 Download/SelvoLix/ 恢复配置
     */
    suspend fun restoreFromDownloadConfig(file: File): Result<Map<String, String?>> = withContext(Dispatchers.IO) {
        try {
            val json = file.readText()
            val type = object : TypeToken<Map<String, String?>>() {}.type
            val map = gson.fromJson<Map<String, String?>>(json, type)
                ?: return@withContext Result.failure(Exception("配置文件解析失败"))
            val filtered = filterConfigKeys(map)
            Log.d(TAG, "从 ${file.name} 恢复 ${filtered.size} 项配置")
            Result.success(filtered)
        } catch (e: Exception) {
            Log.e(TAG, "恢复失败: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 保留最新 N 份备份，删除其余
     */
    private fun cleanupOldConfigBackups(keepCount: Int) {
        val files = downloadDir.listFiles { f ->
            f.name.startsWith("selvolix_config_") && f.name.endsWith(".json")
        }?.sortedByDescending { it.lastModified() } ?: return
        if (files.size <= keepCount) return
        files.drop(keepCount).forEach { old ->
            if (old.delete()) Log.d(TAG, "已删除旧备份: ${old.name}")
            else Log.w(TAG, "删除旧备份失败: ${old.name}")
        }
    }

    // SharedPreferences keys to include in config export
    private val CONFIG_KEYS = listOf(
        "printer_address", "printer_name",
        "scale_address", "scale_name",
        "last_category_id",
        "app_lang", "scale_brand_override", "scale_protocol_manual",
        "theme_mode", "keep_screen_on"
    )

    /**
     * 将配置 JSON 写入系统下载目录 (Download/)，用户可直接访问
     * @return 写入的文件，失败返回 null
     */
    suspend fun writeConfigToDownload(
        jsonString: String,
        fileName: String = "selvolix_config_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(Date())}.json"
    ): File? = withContext(Dispatchers.IO) {
        try {
            // 优先使用外部存储公共 Download 目录
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(dir ?: dataDir, fileName)
            file.writeText(jsonString)
            file
        } catch (e: Exception) {
            Log.e(TAG, "写入 Download 失败: ${e.message}")
            // 降级：尝试数据目录
            try {
                val file = File(dataDir, fileName)
                file.writeText(jsonString)
                file
            } catch (e2: Exception) {
                Log.e(TAG, "降级写入也失败: ${e2.message}")
                null
            }
        }
    }
    suspend fun readConfigFileContent(file: File): Result<String> = withContext(Dispatchers.IO) {
        try {
            if (!file.exists() || !file.canRead()) {
                return@withContext Result.failure(Exception("文件不存在或无法读取: ${file.absolutePath}"))
            }
            val content = file.readText()
            Result.success(content)
        } catch (e: Exception) {
            Result.failure(Exception("读取失败: ${e.message}"))
        }
    }

    /**
     * 从配置JSON中提取需要导入的键值对（过滤掉非业务字段）
     * @return 要写入SharedPreferences的键值对列表
     */
    fun filterConfigKeys(map: Map<String, String?>): Map<String, String?> {
        return map.filterKeys { it in CONFIG_KEYS }
    }
}
