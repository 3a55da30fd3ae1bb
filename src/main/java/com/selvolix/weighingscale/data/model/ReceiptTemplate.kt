/*
 * Holds one receipt print template: header and footer text and images, switches for which order
 * and member fields print, QR content, font, cutting, paper width and the branch ids it covers.
 * Each new instance gets a random UUID id and the current time as updatedAt, while copy() keeps
 * both unless they are passed in. getIncludedFields turns the switches into an ordered list of
 * labels.
 */
package com.selvolix.weighingscale.data.model

import java.util.UUID

/**
 * 小票模板配置
 */
data class ReceiptTemplate(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "默认小票模板",
    val isDefault: Boolean = true,
    
    // 店头设置
    val headerText: String = "",  // 店头文字
    val shopNameBold: Boolean = false,  // 店名加粗
    val showShopName: Boolean = true,  // 显示店名
    val headerImageUrl: String = "",  // 店头图片
    val greetingText: String = "欢迎光临",  // 欢迎语
    val storeAddress: String = "",  // 门店地址
    val storePhone: String = "",  // 门店电话
    val printCopies: Int = 1,  // 打印份数
    
    // 底部设置
    val footerText: String = "谢谢惠顾，欢迎下次光临！",  // 底部文字
    val footerImageUrl: String = "",  // 底部图片
    
    // 需要打印的字段（复选框）
    val showOrderNo: Boolean = true,  // 订单号
    val showCashier: Boolean = true,  // 收银员
    val showRegister: Boolean = true,  // 收银台
    val showDateTime: Boolean = true,  // 日期时间
    val showMemberInfo: Boolean = true,  // 会员信息
    val showMemberPoints: Boolean = true,  // 积分
    val showMemberBalance: Boolean = true,  // 余额
    val showQrCode: Boolean = false,  // 二维码
    val showPayMethod: Boolean = true,  // 支付方式
    
    // 二维码配置
    val qrCodeContent: String = "",  // 二维码内容
    
    // 排版设置
    val fontSize: Int = 1,  // 字体大小
    val tableHeaderBold: Boolean = false,  // 表头加粗
    
    // 打印后动作
    val autoCut: Boolean = true,  // 打印后自动切纸
    val paperWidth: Int = 58,  // 纸张宽度
    
    // 适用门店
    val branchIds: List<String> = listOf(),
    
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * 获取需要打印的字段列表
     */
    fun getIncludedFields(): List<String> {
        val fields = mutableListOf<String>()
        // The header label depends only on headerText or headerImageUrl; the shop name, greeting,
        // address and phone settings are not checked.
        if (headerText.isNotEmpty() || headerImageUrl.isNotEmpty()) fields.add("店头信息")
        if (showOrderNo) fields.add("订单号")
        if (showCashier) fields.add("收银员")
        if (showRegister) fields.add("收银台")
        if (showDateTime) fields.add("日期时间")
        if (showMemberInfo) fields.add("会员信息")
        if (showMemberPoints) fields.add("积分")
        if (showMemberBalance) fields.add("余额")
        // Only the switch is checked, so an empty qrCodeContent still lists the QR label.
        if (showQrCode) fields.add("二维码")
        if (showPayMethod) fields.add("支付方式")
        if (footerText.isNotEmpty() || footerImageUrl.isNotEmpty()) fields.add("底部信息")
        // With all defaults the list has nine labels: the eight enabled fields plus the footer,
        // since footerText is non-empty, and no header.
        return fields
    }
}
