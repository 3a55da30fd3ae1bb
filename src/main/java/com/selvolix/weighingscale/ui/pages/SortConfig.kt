package com.selvolix.weighingscale.ui.pages

/** 排序配置 */
data class SortConfig(
    val field: SortField,
    val ascending: Boolean = true
)
