/*
 * Lists where an order came from, each with a label and a packed color, and maps loose source
 * strings onto these values.
 */
package com.selvolix.weighingscale.ui.pages

import java.util.Locale

enum class DeliverySource(val displayName: String, val color: Long) {
    MEITUAN("美团外卖", 0xFFFFC300L),
    ELEME("饿了么", 0xFF1677FFL),
    JD("京东外卖", 0xFFE1251BL),
    HAILIN_MINIPROGRAM("海邻到家", 0xFF4CAF50L),
    POS("店内下单", 0xFF9E9E9EL),
    MANUAL("手工录入", 0xFF607D8BL),
    ;
    
    companion object {
        fun fromSource(source: String?): DeliverySource {
            // Lowercasing with Locale.ROOT keeps matching independent of the device locale, so
            // "POS" becomes "pos" and maps to POS.
            return when (source?.lowercase(Locale.ROOT)) {
                "meituan", "美团", "美团外卖" -> MEITUAN
                "eleme", "饿了么" -> ELEME
                "jd", "京东", "京东外卖" -> JD
                "hailin", "h5", "miniapp", "海邻", "海邻到家" -> HAILIN_MINIPROGRAM
                "pos", "store", "店内", "店内下单" -> POS
                else -> MANUAL
            }
        }
    }
}
