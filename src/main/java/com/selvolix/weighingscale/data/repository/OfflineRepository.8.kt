package com.selvolix.weighingscale.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selvolix.weighingscale.data.model.CouponDistribution
import com.selvolix.weighingscale.data.model.CouponRedemption
import com.selvolix.weighingscale.data.model.MemberCoupon
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineRepository(private val context: Context) {

    private val gson = Gson()
    private val TAG = "OfflineRepository"

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        fun getInstance(context: Context): OfflineRepository {
            return instance ?: synchronized(this) {
                // Holds the application context, so the singleton never keeps an Activity alive.
                // The second null check inside the lock keeps racing callers from building two
                // instances.
                instance ?: OfflineRepository(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Replaces the whole file with the given list. Failures are only logged.
     */
    private suspend fun saveAllMemberCoupons(coupons: List<MemberCoupon>) = withContext(Dispatchers.IO) {
        try {
            val file = File(getDataDir(), "member_coupons.json")
            file.writeText(gson.toJson(coupons))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save all member coupons: ${e.message}")
        }
    }

    // ========== 会员卡券 ==========

    suspend fun getMemberCoupons(memberId: String): List<MemberCoupon> {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(getDataDir(), "member_coupons.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<MemberCoupon>>() {}.type
                    // An empty file parses to null, which is treated as no coupons.
                    val coupons: List<MemberCoupon> = gson.fromJson(file.readText(), type) ?: emptyList()
                    coupons.filter { it.memberId == memberId }
                } else {
                    emptyList()
                }
            } catch (e: Exception) {
                // Any read or parse failure returns an empty list, which callers cannot tell apart
                // from a member with no coupons.
                Log.e(TAG, "Failed to get member coupons: ${e.message}")
                emptyList()
            }
        }
    }

    suspend fun getMemberCouponByCode(code: String): MemberCoupon? {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(getDataDir(), "member_coupons.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<MemberCoupon>>() {}.type
                    val coupons: List<MemberCoupon> = gson.fromJson(file.readText(), type) ?: emptyList()
                    // If several coupons share a code, the first one stored wins.
                    coupons.find { it.code == code }
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get coupon by code: ${e.message}")
                null
            }
        }
    }

    suspend fun saveCouponDistribution(distribution: CouponDistribution): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(getDataDir(), "coupon_distributions.json")
                // A missing file or one that parses to null starts a fresh list. A parse exception
                // goes to the catch before any write, so an unreadable file is left untouched.
                val distributions = if (file.exists()) {
                    val type = object : TypeToken<List<CouponDistribution>>() {}.type
                    gson.fromJson<List<CouponDistribution>>(file.readText(), type)?.toMutableList()
                        ?: mutableListOf<CouponDistribution>()
                } else {
                    mutableListOf<CouponDistribution>()
                }
                // Appended at the end, so distributions are kept oldest first, the reverse of
                // redemptions.
                distributions.add(distribution)
                file.writeText(gson.toJson(distributions))
                Log.d(TAG, "Coupon distribution saved: ${distribution.code}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save coupon distribution: ${e.message}")
            }
        }
    }

    suspend fun saveCouponRedemption(redemption: CouponRedemption): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(getDataDir(), "coupon_redemptions.json")
                // Same load rules as distributions: a missing or null-parsing file starts a fresh
                // list.
                val redemptions = if (file.exists()) {
                    val type = object : TypeToken<List<CouponRedemption>>() {}.type
                    gson.fromJson<List<CouponRedemption>>(file.readText(), type)?.toMutableList()
                        ?: mutableListOf<CouponRedemption>()
                } else {
                    mutableListOf<CouponRedemption>()
                }
                // Newest redemption first
                redemptions.add(0, redemption)
                file.writeText(gson.toJson(redemptions))
                Log.d(TAG, "Coupon redemption saved: ${redemption.couponCode}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save coupon redemption: ${e.message}")
            }
        }
    }

    suspend fun getTodayRedeemedCount(memberId: String, couponTemplateId: String): Int {
        return withContext(Dispatchers.IO) {
            try {
                // Computed once per call, so every record in one count is compared against the
                // same date.
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                    .format(java.util.Date())
                val file = File(getDataDir(), "coupon_redemptions.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<CouponRedemption>>() {}.type
                    val redemptions: List<CouponRedemption> = gson.fromJson(file.readText(), type) ?: emptyList()
                    // A redemption counts when its coupon code starts with the template id and its
                    // createdAt millis fall on today's date in the device's default time zone.
                    // Dates are compared as "yyyy-MM-dd" strings, so 2024-05-01 23:59 and
                    // 2024-05-02 00:01 land on different days.
                    redemptions.count {
                        it.memberId == memberId &&
                        it.couponCode.startsWith(couponTemplateId) &&
                        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                            .format(java.util.Date(it.createdAt)) == today
                    }
                } else {
                    0
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get today redeemed count: ${e.message}")
                0
            }
        }
    }

    suspend fun getTotalRedeemedCount(memberId: String, couponTemplateId: String): Int {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(getDataDir(), "coupon_redemptions.json")
                if (file.exists()) {
                    val type = object : TypeToken<List<CouponRedemption>>() {}.type
                    val redemptions: List<CouponRedemption> = gson.fromJson(file.readText(), type) ?: emptyList()
                    redemptions.count {
                        // Same prefix rule as the daily count, but with no date limit, so it
                        // covers every stored redemption for the member.
                        it.memberId == memberId && it.couponCode.startsWith(couponTemplateId)
                    }
                } else {
                    0
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get total redeemed count: ${e.message}")
                0
            }
        }
    }
}
