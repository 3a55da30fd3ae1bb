/*
 * Builds payment-tile grids as functions applied to a LazyGridScope: PaymentGridContent for the
 * main menu and WechatAlipayMenuGridContent for a WeChat/Alipay submenu. Tiles that open a
 * sub-view only set a shared MutableState flag to true, and nothing here resets those flags. The
 * other tiles call the callbacks passed in. The submenu reports the chosen PaymentMethod through
 * separate scan and show-QR callbacks.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvolix.weighingscale.data.model.PaymentMethod

import com.selvolix.weighingscale.ui.theme.PosColor

internal class PaymentGridContent(
    private val directPayEnabled: Boolean,
    private val showCashInput: MutableState<Boolean>,
    private val showSqbMenu: MutableState<Boolean>,
    private val showWechatAlipayMenu: MutableState<Boolean>,
    private val onMixedPayment: () -> Unit,
    private val onMemberCard: () -> Unit,
    private val showManualRecord: MutableState<Boolean>,
    private val onVoucher: () -> Unit,
) : (LazyGridScope) -> Unit {
    /**
     * Tiles are added in display order, and the grid lays them out in that order.
     */
    override fun invoke(grid: LazyGridScope) {
        grid.item {
            cashInputItem(showCashInput)
        }
        grid.item {
            sqbMenuItem(showSqbMenu)
        }
        // With direct pay disabled, this tile is skipped, so the main grid has six tiles instead
        // of seven.
        if (directPayEnabled) {
            grid.item {
                PaymentGridItem(
                    icon = Icons.Default.QrCodeScanner,
                    title = "微信支付宝",
                    subtitle = "微信 / 支付宝扫码",
                    color = PosColor.payWechat,
                    onClick = {
                        showWechatAlipayMenu.value = true
                    },
                )
            }
        }
        // Mixed payment takes the whole row
        grid.item(span = { GridItemSpan(maxLineSpan) }) {
            // With two columns and direct pay enabled, cash and the second tile fill row one. The
            // WeChat/Alipay tile then sits alone on row two, because this full-width tile cannot
            // share a row.
            PaymentGridItem(
                icon = Icons.Default.Payment,
                title = "组合收款",
                subtitle = "现金/会员/券/扫码 自选",
                color = PosColor.ink500,
                onClick = onMixedPayment,
            )
        }
        grid.item {
            PaymentGridItem(
                icon = Icons.Default.Person,
                title = "会员卡余额",
                subtitle = "余额扣款 / 补充支付",
                color = PosColor.brandLight,
                onClick = onMemberCard,
            )
        }
        // Passes the same five values positionally, in the order the named calls use.
        grid.item { PaymentGridItem(Icons.Default.CardGiftcard, "代金券", "会员代金券抵扣", PosColor.warning, onVoucher) }
        // Like the cash, second and WeChat/Alipay tiles, this one only raises a flag rather than
        // calling a callback.
        grid.item {
            PaymentGridItem(
                icon = Icons.Default.ReceiptLong,
                title = "收款记账",
                subtitle = "其他支付",
                color = PosColor.accent,
                onClick = {
                    showManualRecord.value = true
                },
            )
        }
    }
}

/** 现金宫格：打开现金收款输入 */
@Composable
internal fun cashInputItem(showCashInput: MutableState<Boolean>) =
    PaymentGridItem(Icons.Default.Money, "现金", "现金收款 · 自动找零", PosColor.payCash, { showCashInput.value = true })

/** 收钱吧宫格：展开收钱吧二级菜单 */
@Composable
internal fun sqbMenuItem(showSqbMenu: MutableState<Boolean>) =
    PaymentGridItem(Icons.Default.QrCode2, "收钱吧", "扫付款码 / 出示收款码", PosColor.teal, { showSqbMenu.value = true })

/**
 * The WeChat and Alipay scan tiles go to onScanPaySelected, and the two show-QR tiles go to
 * onShowQrSelected, each with its own PaymentMethod.
 */
internal class WechatAlipayMenuGridContent(
    private val onScanPaySelected: (PaymentMethod) -> Unit,
    private val onShowQrSelected: (PaymentMethod) -> Unit
) : Function1<LazyGridScope, Unit> {
    override operator fun invoke(`$this$LazyVerticalGrid`: LazyGridScope) {
        `$this$LazyVerticalGrid`.item {
            // The with block supplies ScanPayItem as the receiver for its member extension invoke,
            // while the item lambda supplies the LazyGridItemScope.
            with(ScanPayItem(onScanPaySelected = onScanPaySelected)) { invoke() }
        }
        `$this$LazyVerticalGrid`.item {
            PaymentGridItem(Icons.Default.QrCode2, "支付宝扫付款码", "扫码枪扫顾客付款码", PosColor.payAlipay, { onScanPaySelected(PaymentMethod.ALIPAY) })
        }
        `$this$LazyVerticalGrid`.item {
            PaymentGridItem(Icons.Default.QrCode, "微信出示收款码", "展示收款码给顾客扫", PosColor.payWechat, { onShowQrSelected(PaymentMethod.WECHAT) })
        }
        `$this$LazyVerticalGrid`.item {
            PaymentGridItem(Icons.Default.QrCode, "支付宝出示收款码", "展示收款码给顾客扫", PosColor.payAlipay, { onShowQrSelected(PaymentMethod.ALIPAY) })
        }
    }
}
