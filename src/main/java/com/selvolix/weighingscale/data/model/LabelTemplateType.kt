/*
 * Enumerates label template kinds, each pairing a display name with a complexity flag that
 * defaults to false, so only entries passing isComplex = true count as complex and isSimple
 * returns the negation.
 */
package com.selvolix.weighingscale.data.model

/**
 * 标签模板类型
 */
enum class LabelTemplateType(val displayName: String, val isComplex: Boolean = false) {
    // 空白价签（简单模板）
    BLANK_30X40("空白价签 30×40mm"),
    BLANK_32X20("空白价签 32×20mm"),
    BLANK_40X30("空白价签 40×30mm"),
    BLANK_60X40("空白价签 60×40mm"),
    
    // 复杂模板
    STANDARD_38X70("商品标价签 38×70mm", isComplex = true),    // 纵向
    STANDARD_70X38A("商品标价签 70×38mm(A)", isComplex = true), // 横向
    STANDARD_70X38B("商品标价签 70×38mm(B)", isComplex = true), // 横向
    STANDARD_78X38("商品标价签 78×38mm", isComplex = true),    // 横向
    /**
     * Unlike the sized entries above, these last three carry no dimensions in their display names.
     */
    PROMOTION("促销价签", isComplex = true),
    MEMBER("会员价签", isComplex = true),
    WEIGHT("称重价签", isComplex = true);
    
    /**
     * 是否为简单模板
     */
    fun isSimple(): Boolean = !isComplex
}
