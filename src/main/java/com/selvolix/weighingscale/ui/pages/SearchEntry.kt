package com.selvolix.weighingscale.ui.pages

import com.selvolix.weighingscale.data.model.Product

/** 预计算的搜索条目 */
internal data class SearchEntry(
    val product: Product,
    val nameLower: String,
    val barcodeLower: String,   // 条码的小写形式
    val initials: String,
    val pinyinKeyLower: String   // 拼音快捷键的小写形式
)
