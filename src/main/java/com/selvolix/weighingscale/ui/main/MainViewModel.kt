package com.selvolix.weighingscale.ui.main

import java.text.SimpleDateFormat
import java.util.Locale

/** 解析 "yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm:ss" 格式为毫秒值（取前 10 位日期，按本地时区） */
private fun parseDateString(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    return try {
        // Strings shorter than ten characters make substring throw, which returns null.
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .parse(s.substring(0, 10))?.time
    } catch (_: Exception) { null }
}
