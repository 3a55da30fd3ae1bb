package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * 标签模板数据类
 */
data class LabelTemplate(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "默认价签模板",
    val isDefault: Boolean = true,

    // 模板类型（简单/复杂）
    val templateType: LabelTemplateType = LabelTemplateType.STANDARD_78X38,

    // 价签尺寸
    val width: Int = 40,
    val height: Int = 30,

    // 显示内容
    val showProductName: Boolean = true,
    val showPrice: Boolean = true,
    val showMemberPrice: Boolean = true,
    val showUnit: Boolean = true,
    val showWeight: Boolean = true,
    val showBarcode: Boolean = true,
    val showProductionDate: Boolean = true,
    val showExpiryDate: Boolean = true,
    val showOrigin: Boolean = false,  // 产地
    val showCategory: Boolean = false,  // 品类
    
    // 格式化方式
    val printDirection: Int = 0,  // 打印方向
    val showSpec: Boolean = false,  // 显示规格参数
    val showGrade: Boolean = false,  // 显示等级
    val priceFontSize: Int = 2,  // 价格字体大小
    val showOriginalPrice: Boolean = false,  // 显示原价
    val pricePosition: Position = Position.CENTER,  // 价格位置

    // 条码设置
    val barcodeType: BarcodeType = BarcodeType.CODE39,
    val barcodePosition: Position = Position.BOTTOM,
    val showBarcodeText: Boolean = true,  // 条码下显示数字
    val weightDecimals: Int = 3,  // 重量小数位
    val gapMm: Int = 2,  // 标签间隙(mm)

    // 商品名称设置
    val productNamePosition: Position = Position.TOP,
    val productNameFontSize: Int = 1, // 商品名称字体大小

    // 样式
    val backgroundColor: String = "#FFFFFF",
    val textColor: String = "#000000",

    // 关联分店
    val branchIds: List<String> = emptyList(),

    // 元数据
    val updatedAt: Long = System.currentTimeMillis()
)
