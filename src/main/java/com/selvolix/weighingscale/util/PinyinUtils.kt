/*
 * Builds a lowercase search key from a product name. Each Chinese character gives one pinyin
 * initial, ASCII letters and digits are kept, and all other characters are dropped.
 */
package com.selvolix.weighingscale.util

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType

/**
 * 拼音工具：商品名 → 拼音首字母检索键（"可口可乐" → "kkkl"）
 */
object PinyinUtils {

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
    }

    /** 汉字取拼音首字母，字母数字转小写保留，其余字符跳过 */
    fun getPinyinInitials(text: String): String {
        val sb = StringBuilder()
        for (c in text) {
            // A thrown exception becomes null, so the character falls through to the ASCII check.
            val py = try { PinyinHelper.toHanyuPinyinStringArray(c, format) } catch (e: Exception) { null }
            when {
                // Only the first letter of the first listed reading is used, even for characters
                // with several readings.
                !py.isNullOrEmpty() -> sb.append(py[0][0])
                // Non-ASCII letters and digits with no pinyin reading fall through both branches
                // and are skipped.
                c.isLetterOrDigit() && c.code < 128 -> sb.append(c.lowercaseChar())
            }
        }
        return sb.toString()
    }
}
