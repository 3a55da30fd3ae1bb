/*
 * Renders the WeChat scan-to-pay grid tile and reports WECHAT to the callback when tapped. Because
 * invoke is a member extension, the caller needs both a ScanPayItem and a LazyGridItemScope as
 * receivers.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.runtime.Composable

import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.ui.theme.PosColor

internal class ScanPayItem(private val onScanPaySelected: (PaymentMethod) -> Unit) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        PaymentGridItem(
            icon = Icons.Default.QrCode2,
            title = "微信扫付款码",
            subtitle = "扫码枪扫顾客付款码",
            color = PosColor.payWechat,
            onClick = {
                onScanPaySelected(PaymentMethod.WECHAT)
            },
        )
    }
}
