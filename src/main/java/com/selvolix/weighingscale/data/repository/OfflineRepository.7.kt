package com.selvolix.weighingscale.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.BalanceRecord
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.PointsRecord
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves and loads points records, balance records, coupon templates and member coupons
// as JSON files on a background dispatcher.
class OfflineRepository {
    private val TAG: String

    private val gson: Gson

    // ================= 积分记录 =================

    suspend fun savePointsRecord(record: PointsRecord) = withContext(Dispatchers.IO) {
        try {
            // The file holds the records of all members, so the whole list is kept
            val file = File(dataDir, "points_records.json")
            // The anonymous TypeToken subclass keeps the List<PointsRecord> element type, which a
            // plain class literal would lose to erasure.
            val type = object : TypeToken<List<PointsRecord>>() {}.type
            // Gson returns null for an empty file, so that case becomes an empty list instead of a
            // null dereference.
            val records: MutableList<PointsRecord> =
                if (file.exists()) (gson.fromJson<List<PointsRecord>>(file.readText(), type) ?: emptyList()).toMutableList()
                else mutableListOf()
            // New records go to the front, so the file stays newest first and the readers'
            // take(limit) returns the latest entries.
            records.add(0, record)
            file.writeText(gson.toJson(records))
            Log.d(TAG, "Points record saved for member: ${record.memberId}")
        } catch (e: Exception) {
            // A failed read or write is only logged, so callers cannot tell the record was not
            // stored.
            Log.e(TAG, "Failed to save points record: ${e.message}")
        }
    }

    suspend fun getPointsRecords(memberId: String, limit: Int = 50): List<PointsRecord> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "points_records.json")
            if (file.exists()) {
                val type = object : TypeToken<List<PointsRecord>>() {}.type
                val records: List<PointsRecord> = gson.fromJson(file.readText(), type) ?: emptyList()
                // The limit counts only this member's records, e.g. limit 50 of 200 mixed records
                // gives at most 50 of this member's. A negative limit makes take throw, which ends
                // in an empty list.
                records.filter { it.memberId == memberId }.take(limit)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get points records: ${e.message}")
            emptyList()
        }
    }

    // ================= 余额记录 =================

    suspend fun saveBalanceRecord(record: BalanceRecord) = withContext(Dispatchers.IO) {
        try {
            // The file holds the records of all members, so the whole list is kept
            val file = File(dataDir, "balance_records.json")
            val type = object : TypeToken<List<BalanceRecord>>() {}.type
            val records: MutableList<BalanceRecord> =
                if (file.exists()) (gson.fromJson<List<BalanceRecord>>(file.readText(), type) ?: emptyList()).toMutableList()
                else mutableListOf()
            // Newest first, the same order getBalanceRecords relies on when it truncates.
            records.add(0, record)
            file.writeText(gson.toJson(records))
            Log.d(TAG, "Balance record saved for member: ${record.memberId}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save balance record: ${e.message}")
        }
    }

    suspend fun getBalanceRecords(memberId: String, limit: Int = 50): List<BalanceRecord> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "balance_records.json")
            if (file.exists()) {
                val type = object : TypeToken<List<BalanceRecord>>() {}.type
                val records: List<BalanceRecord> = gson.fromJson(file.readText(), type) ?: emptyList()
                records.filter { it.memberId == memberId }.take(limit)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get balance records: ${e.message}")
            emptyList()
        }
    }

    // ================= 优惠券模板 =================

    suspend fun saveCouponTemplates(templates: List<CouponTemplate>) = withContext(Dispatchers.IO) {
        try {
            // The file is replaced as a whole, so saving an empty list clears all stored
            // templates.
            File(dataDir, "coupon_templates.json").writeText(gson.toJson(templates))
            Log.d(TAG, "Saved ${templates.size} coupon templates")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save coupon templates: ${e.message}")
        }
    }

    suspend fun getCouponTemplates(): List<CouponTemplate> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, "coupon_templates.json")
            if (file.exists()) {
                val type = object : TypeToken<List<CouponTemplate>>() {}.type
                gson.fromJson(file.readText(), type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get coupon templates: ${e.message}")
            emptyList()
        }
    }

    // ================= 会员优惠券 =================

    suspend fun saveMemberCoupon(coupon: MemberCoupon) = withContext(Dispatchers.IO) {
        try {
            val coupons = getMemberCoupons(coupon.memberId).toMutableList()
            // Matching on id updates an existing coupon in place and keeps its position. Only an
            // unknown id is appended.
            val existingIndex = coupons.indexOfFirst { it.id == coupon.id }
            if (existingIndex >= 0) {
                coupons[existingIndex] = coupon
            } else {
                coupons.add(coupon)
            }
            saveAllMemberCoupons(coupons)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save member coupon: ${e.message}")
        }
    }

}
