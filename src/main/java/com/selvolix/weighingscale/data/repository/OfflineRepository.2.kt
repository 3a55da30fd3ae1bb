package com.selvolix.weighingscale.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Offline storage for member balances, coupons, promotions and orders,
// kept as JSON files and SharedPreferences and accessed on the IO dispatcher.
class OfflineRepository(private val context: Context) {

    private val TAG = "OfflineRepository"

    private val gson = Gson()

    /**
     * The work runs on IO because getMembers and saveMembers are called directly here.
     */
    suspend fun updateMemberBalance(memberId: String, balance: Double, points: Int) {
        withContext(Dispatchers.IO) {
            val members = getMembers().toMutableList()
            val index = members.indexOfFirst { it.id == memberId }
            // An unknown memberId changes nothing and saves nothing, without any error.
            if (index >= 0) {
                val current = members[index]
                members[index] = current.copy(
                    balance = balance,
                    points = points,
                    updatedAt = System.currentTimeMillis()
                )
                saveMembers(members)
            }
        }
    }

    // ==========================================
    // 优惠券相关
    // ==========================================

    suspend fun saveCoupons(coupons: List<com.selvolix.weighingscale.data.model.Coupon>) = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "coupons.json")
            file.writeText(gson.toJson(coupons))
            // The sync timestamp is written only after the file write succeeds. A failed write
            // leaves the previous timestamp in place.
            getPrefs().edit().putLong("last_sync_coupons", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save coupons: ${e.message}")
        }
    }

    suspend fun getCoupons(): List<com.selvolix.weighingscale.data.model.Coupon> {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(getDataDir(), "coupons.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<com.selvolix.weighingscale.data.model.Coupon>>() {}.type
                    // Gson yields null for an empty file, which becomes an empty list. Unreadable
                    // or malformed JSON also gives an empty list, through the catch.
                    gson.fromJson(file.readText(), type) ?: emptyList()
                } else emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    // ==========================================
    // 促销活动相关
    // ==========================================

    suspend fun savePromotions(promotions: List<com.selvolix.weighingscale.data.model.Promotion>) = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "promotions.json")
            file.writeText(gson.toJson(promotions))
            getPrefs().edit().putLong("last_sync_promotions", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save promotions: ${e.message}")
        }
    }

    suspend fun getPromotions(): List<com.selvolix.weighingscale.data.model.Promotion> {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(getDataDir(), "promotions.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<com.selvolix.weighingscale.data.model.Promotion>>() {}.type
                    gson.fromJson(file.readText(), type) ?: emptyList()
                } else emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    suspend fun getActivePromotions(): List<com.selvolix.weighingscale.data.model.Promotion> {
        val now = System.currentTimeMillis()
        // Both bounds are inclusive, so a promotion with validTo equal to now still counts as
        // active. Manually disabled IDs are not filtered out here.
        return getPromotions().filter { p ->
            p.status == com.selvolix.weighingscale.data.model.PromotionStatus.ACTIVE &&
            p.validFrom <= now && p.validTo >= now
        }
    }

    // ==========================================
    // 促销活动 - 手动禁用列表
    // 使用 SharedPreferences Set 记录用户手动禁用的促销ID
    // ==========================================

    suspend fun getDisabledPromotionIds(): Set<String> {
        return withContext(Dispatchers.IO) {
            try {
                // Copy the stored set so callers never hold the instance SharedPreferences owns.
                getPrefs().getStringSet("promotions_disabled", emptySet())?.toSet() ?: emptySet()
            } catch (e: Exception) {
                Log.e(TAG, "getDisabledPromotionIds failed: ${e.message}")
                emptySet()
            }
        }
    }

    suspend fun setPromotionDisabled(promotionId: String, disabled: Boolean) = withContext(Dispatchers.IO) {
        try {
            // Build a new mutable copy rather than editing the set SharedPreferences returned. The
            // stored instance must not be modified, and putStringSet needs a different set to
            // persist the change.
            val current = getPrefs().getStringSet("promotions_disabled", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (disabled) current.add(promotionId) else current.remove(promotionId)
            getPrefs().edit().putStringSet("promotions_disabled", current).apply()
        } catch (e: Exception) {
            Log.e(TAG, "setPromotionDisabled failed: ${e.message}")
        }
    }

    // ==========================================
    // 订单缓存
    // ==========================================

    suspend fun saveOrder(order: com.selvolix.weighingscale.data.model.Order) = withContext(Dispatchers.IO) {
        try {
            val orders = readOrdersFile().toMutableList()
            val existingIndex = orders.indexOfFirst { it.id == order.id }
            // Upsert by id. An existing order is replaced in place and keeps its position, and a
            // new one is appended.
            if (existingIndex >= 0) orders[existingIndex] = order else orders.add(order)
            // The whole list is rewritten each time, replacing the previous file.
            File(getDataDir(), "orders.json").writeText(gson.toJson(orders))
            Log.d(TAG, "Order saved(upsert): ${order.orderNo}, 本地共 ${orders.size} 条")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save order: ${e.message}")
        }
    }

}
