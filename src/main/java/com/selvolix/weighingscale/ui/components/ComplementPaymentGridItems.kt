/*
 * Adds four cells to a lazy grid, one to scan the customer's code and one to show a receiving code
 * for each of two wallets. Each cell is drawn by PaymentGridItem from an icon, title, hint, brand
 * colour and the caller's callback.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCode2
import com.selvolix.weighingscale.ui.theme.PosColor

/** 补充支付方式网格：微信/支付宝扫付款码与出示收款码 */
fun LazyGridScope.ComplementPaymentGridItems(
    onWechatScanPay: () -> Unit,
    onAlipayScanPay: () -> Unit,
    onWechatShowQr: () -> Unit,
    onAlipayShowQr: () -> Unit
) {
    // Both scan cells use the QrCode2 icon and share one hint, and the order of these item calls
    // sets their order in the grid.
    item {
        PaymentGridItem(
            Icons.Default.QrCode2,
            "微信扫付款码",
            "扫码枪扫顾客付款码",
            PosColor.payWechat,
            onWechatScanPay
        )
    }
    item {
        PaymentGridItem(
            Icons.Default.QrCode2,
            "支付宝扫付款码",
            "扫码枪扫顾客付款码",
            PosColor.payAlipay,
            onAlipayScanPay
        )
    }
    // The show-code cells switch to the QrCode icon.
    item {
        PaymentGridItem(
            Icons.Default.QrCode,
            "微信出示收款码",
            "展示收款码给顾客扫",
            PosColor.payWechat,
            onWechatShowQr
        )
    }
    item {
        PaymentGridItem(
            Icons.Default.QrCode,
            "支付宝出示收款码",
            "展示收款码给顾客扫",
            PosColor.payAlipay,
            onAlipayShowQr
        )
    }
}
