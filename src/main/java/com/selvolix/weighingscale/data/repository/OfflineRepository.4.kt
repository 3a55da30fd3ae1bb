package com.selvolix.weighingscale.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.AdContent
import com.selvolix.weighingscale.data.model.AdStatus
import com.selvolix.weighingscale.data.model.Branch
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineRepository(
    private val context: Context
) {
    private val TAG = "OfflineRepository"
    private val gson = Gson()

    suspend fun deleteSuspendedOrder(orderId: String) = withContext(Dispatchers.IO) {
        val allOrders = getSuspendedOrders().toMutableList()
        // Matches on either id or suspendId, so every order carrying that value in either field
        // goes. The whole list is rewritten and write errors reach the caller.
        allOrders.removeAll { it.id == orderId || it.suspendId == orderId }
        val file = File(dataDir, "suspended.json")
        file.writeText(gson.toJson(allOrders))
    }

    suspend fun saveBranch(branch: Branch) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "branch.json")
            file.writeText(gson.toJson(branch))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save branch: ${e.message}")
        }
    }

    /**
     * Returns null both when no branch was saved and when the file can't be read or parsed.
     */
    suspend fun getBranch(): Branch? = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "branch.json")
            if (file.exists()) {
                val json = file.readText()
                gson.fromJson(json, Branch::class.java)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun saveSettings(settings: CashierSettings) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "settings.json")
            file.writeText(gson.toJson(settings))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save settings: ${e.message}")
        }
    }

    /**
     * Missing or unparseable settings fall back to CashierSettings() defaults, so this never
     * throws to the caller.
     */
    suspend fun getSettings(): CashierSettings = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "settings.json")
            if (file.exists()) {
                val json = file.readText()
                // Migrate roundingType YUAN to AUTO
                val migratedJson = json.replace("\"roundingType\":\"YUAN\"", "\"roundingType\":\"AUTO\"")
                val loaded = gson.fromJson(migratedJson, CashierSettings::class.java)
                // autoPrintReceipt is forced on at every load whatever was saved; the other two
                // fields keep their stored values.
                loaded.copy(
                    receiptPrinterEnabled = loaded.receiptPrinterEnabled,
                    autoPrintReceipt = true,
                    cashDrawerEnabled = loaded.cashDrawerEnabled
                )
            } else CashierSettings()
        } catch (e: Exception) {
            CashierSettings()
        }
    }

    suspend fun saveAdContents(ads: List<AdContent>) = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "ads.json")
            file.writeText(gson.toJson(ads))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save ads: ${e.message}")
        }
    }

    suspend fun getAdContents(): List<AdContent> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "ads.json")
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<MutableList<AdContent>>() {}.type
                // Gson yields null for empty file content, hence the fallback.
                gson.fromJson<MutableList<AdContent>>(json, type) ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Both validity bounds are inclusive, and the highest priority index comes first.
     */
    suspend fun getActiveAds(): List<AdContent> {
        val now = System.currentTimeMillis()
        return getAdContents().filter {
            it.status == AdStatus.ACTIVE &&
            it.validFrom <= now &&
            it.validTo >= now
        }.sortedByDescending { it.priority.index }
    }

    fun setOfflineMode(offline: Boolean) {
        prefs.edit().putBoolean("offline_mode", offline).apply()
    }

    fun isOfflineMode(): Boolean = prefs.getBoolean("offline_mode", false)

    fun getLastSyncTime(): Long = prefs.getLong("last_sync_time", 0L)

    fun updateLastSyncTime() {
        prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).apply()
    }

    fun getSyncStatus(): Map<String, Long> = mapOf(
        "products" to prefs.getLong("last_sync_products", 0L),
        "members" to prefs.getLong("last_sync_members", 0L),
        "coupons" to prefs.getLong("last_sync_coupons", 0L),
        "promotions" to prefs.getLong("last_sync_promotions", 0L),
        "orders" to prefs.getLong("last_sync_orders", 0L),
        "lastSync" to prefs.getLong("last_sync_time", 0L)
    )

    /**
     * For the default 30 days the cutoff is now minus 2,592,000,000 ms. The 1000L makes the final
     * multiply Long. Only payments.json is pruned, and the return is the number of entries
     * removed.
     */
    suspend fun cleanupOldData(daysToKeep: Int = 30): Int = withContext(Dispatchers.IO) {
        val cutoff = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000L)
        var deleted = 0

        // Drop payment entries older than the cutoff
        val paymentsFile = File(dataDir, "payments.json")
        if (paymentsFile.exists()) {
            val json = paymentsFile.readText()
            val type = object : TypeToken<MutableMap<String, Map<String, Any>>>() {}.type
            val payments: MutableMap<String, Map<String, Any>> = gson.fromJson<MutableMap<String, Map<String, Any>>>(json, type) ?: mutableMapOf()
            // Elvis binds tighter than >, so an entry with no numeric timestamp counts as 0 and is
            // dropped. Entries exactly at the cutoff are dropped too.
            val filtered = payments.filter { (_, v) -> (v["timestamp"] as? Number)?.toLong() ?: 0L > cutoff }
            deleted += payments.size - filtered.size
            // The file is rewritten even when nothing was removed. Read, parse and write errors
            // are not caught here.
            paymentsFile.writeText(gson.toJson(filtered))
        }

        deleted
    }

    // ==================== Receipt Templates ====================

    suspend fun saveReceiptTemplates(templates: List<ReceiptTemplate>): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(dataDir, "receipt_templates.json")
                file.writeText(gson.toJson(templates))
                Log.d(TAG, "Saved ${templates.size} receipt templates")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save receipt templates: ${e.message}")
            }
        }
    }

}
