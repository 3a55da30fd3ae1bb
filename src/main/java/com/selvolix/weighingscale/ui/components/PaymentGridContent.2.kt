package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCode2

import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * Emits the payment tiles in a fixed order; each tile's grid position follows the order of the
 * item calls below.
 */
private class PaymentGridContent(
    private val onScanPaySelected: (PaymentMethod) -> Unit,
    private val onShowQrSelected: (PaymentMethod) -> Unit
) : Function1<LazyGridScope, Unit> {
    override operator fun invoke(`$this$LazyVerticalGrid`: LazyGridScope) {
        `$this$LazyVerticalGrid`.item {
            ScanPayItem(onScanPaySelected = onScanPaySelected)
        }
        `$this$LazyVerticalGrid`.item {
            // Alipay scan-pay reuses the scan callback given to ScanPayItem; only the
            // PaymentMethod passed tells them apart.
            PaymentGridItem(Icons.Default.QrCode2, "支付宝扫付款码", "扫码枪扫顾客付款码", PosColor.payAlipay, { onScanPaySelected(PaymentMethod.ALIPAY) })
        }
        `$this$LazyVerticalGrid`.item {
            // Both show-QR tiles share one callback, so the PaymentMethod argument is the only
            // thing separating WeChat from Alipay.
            PaymentGridItem(Icons.Default.QrCode, "微信出示收款码", "展示收款码给顾客扫", PosColor.payWechat, { onShowQrSelected(PaymentMethod.WECHAT) })
        }
        `$this$LazyVerticalGrid`.item {
            PaymentGridItem(Icons.Default.QrCode, "支付宝出示收款码", "展示收款码给顾客扫", PosColor.payAlipay, { onShowQrSelected(PaymentMethod.ALIPAY) })
        }
    }
}
