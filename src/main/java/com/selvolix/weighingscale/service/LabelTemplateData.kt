package com.selvolix.weighingscale.service

/**
 * 标签模板数据 (从 JSON 反序列化)
 */
data class LabelTemplateData(
    val name: String = "默认模板",
    val widthPx: Int = 320,
    val heightPx: Int = 240,
    val direction: String = "NORMAL",  // "NORMAL" 或 "REVERSE"
    val elements: List<TemplateElement>
) {
    /** 是否反向打印 */
    fun isReversed(): Boolean = direction.equals("REVERSE", ignoreCase = true)
}
