/*
 * Lenient helpers turn loosely typed server JSON into order fields. The pick functions try each
 * key in turn and return the first usable value, or fall back to "" or 0.0, so a missing field
 * yields a default rather than an error. parseServerTime turns ISO-like timestamps into epoch
 * milliseconds, applying any explicit offset and falling back to the current time. mapOrderStatus
 * normalises status words into OrderStatus, and isValidOrder rejects parsed orders that carry no
 * identifying data.
 */
package com.selvolix.weighingscale.data.model

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// ══════════════════════════════════════════════════════════════
// 安全取值工具（防止服务器字段缺失/类型异常导致崩溃）
// ══════════════════════════════════════════════════════════════
fun JsonObject.pickStr(vararg keys: String): String {
    // Keys are aliases checked left to right. An empty string or the literal text "null" counts as
    // missing and moves on to the next key, and objects or arrays are skipped.
    for (k in keys) {
        val el = get(k)
        if (el != null && !el.isJsonNull && el.isJsonPrimitive) {
            val s = el.asJsonPrimitive.asString
            if (s.isNotEmpty() && s != "null") return s
        }
    }
    return ""
}
fun JsonObject.pickDbl(vararg keys: String): Double {
    for (k in keys) {
        val el = get(k)
        if (el != null && !el.isJsonNull && el.isJsonPrimitive) {
            val primitive = el.asJsonPrimitive
            val parsed = if (primitive.isString) {
                // 字符串数字（如 "4.00"/"93.00"）也要能取到
                primitive.asString.trim().toDoubleOrNull()
            } else {
                primitive.asDouble
            }
            // An unparseable string gives null here, so the next key is tried instead of
            // returning.
            if (parsed != null) return parsed
        }
    }
    return 0.0
}
fun JsonObject.pickInt(vararg keys: String): Int {
    // Truncates toward zero, so "4.9" becomes 4 and -2.5 becomes -2.
    return pickDbl(*keys).toInt()
}
fun JsonObject.hasNonNull(vararg keys: String): Boolean {
    for (k in keys) {
        // Presence test only: an empty string or 0 still counts as present.
        val el = get(k)
        if (el != null && !el.isJsonNull) return true
    }
    return false
}

/**
 * 判断一条解析出来的订单是否有效：订单号非空、有订单项或有金额，满足其一即可。
 */
fun Order.isValidOrder(): Boolean {
    // Any one signal is enough; a blank orderNo with no items but subtotal 12.5 is still valid.
    return orderNo.isNotBlank() || items.isNotEmpty() || finalAmount > 0.0 || subtotal > 0.0
}

// ══════════════════════════════════════════════════════════════
// 服务器时间统一解析
// ══════════════════════════════════════════════════════════════
/**
 * 把服务器返回的 ISO 时间串（形如 "2026-04-25T06:36:49.000Z"）
 * 按 UTC 解析成毫秒时间戳；空串或无法解析时返回当前时间。
 */
fun parseServerTime(raw: String): Long {
    if (raw.isBlank()) return System.currentTimeMillis()
    val s = raw.trim()

    // ① 清理原始字符串
    val cleaned = s.replace('T', ' ').substringBefore('.').removeSuffix("Z").trim()
    // 显式时区偏移（如 +08:00 / -0500），解析后按偏移折算回 UTC
    val offsetMatch = Regex("([+-])(\\d{2}):?(\\d{2})$").find(s)
    // For "…T14:36:49+08:00", offsetMs is 8 × 3,600,000 = 28,800,000. The wall time 14:36:49 is
    // read as UTC, and subtracting the offset gives 06:36:49 UTC.
    val offsetMs = offsetMatch?.let { m ->
        val sign = if (m.groupValues[1] == "-") -1L else 1L
        sign * (m.groupValues[2].toLong() * 3_600_000L + m.groupValues[3].toLong() * 60_000L)
    } ?: 0L

    // ② 按 UTC 解析 yyyy-MM-dd HH:mm:ss
    return try {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        // With no offset match, offsetMs is 0 and the text is taken as UTC.
        fmt.parse(cleaned)?.let { it.time - offsetMs } ?: System.currentTimeMillis()
    } catch (_: Exception) {
        // ③ 兜底：yyyy-MM-dd HH:mm:ss（不带时区）
        try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Runs only when the UTC parse throws. This formatter uses the device's default time
            // zone and drops any "+" offset.
            fmt.parse(s.substringBefore('+').substringBefore('.').replace('T', ' '))?.time
                ?: System.currentTimeMillis()
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
    }
}

// ══════════════════════════════════════════════════════════════
// 状态映射
// ══════════════════════════════════════════════════════════════
fun mapOrderStatus(raw: String): OrderStatus {
    // Matching is trimmed and case-insensitive, and unrecognised or empty values default to PAID.
    return when (raw.trim().lowercase()) {
        "success", "completed", "paid"  -> OrderStatus.PAID
        "suspended", "hold"              -> OrderStatus.SUSPENDED
        "unpaid", "pending"              -> OrderStatus.PENDING
        "refunded"                       -> OrderStatus.REFUNDED
        "canceled", "cancelled"          -> OrderStatus.CANCELLED
        else                             -> OrderStatus.PAID
    }
}
