/*
 * Renders the main payment dialog inside the caller's ColumnScope. It shows a header with the
 * amount due, then the rounding controls, then one of three bodies chosen by two MutableState
 * flags. When both flags are set, the Shouqianba submenu wins over the WeChat/Alipay submenu. When
 * neither is set, a three-column grid of top-level methods is shown, built by PaymentGridContent
 * from the flags and callbacks. Method choices in the submenus leave through onScanPaySelected and
 * onShowQrSelected. The cancel button stays at the bottom in every state.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.RoundingType
import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosSpace

/** 收款弹窗主体：应收金额、抹零、一级支付宫格及收钱吧/微信支付宝二级菜单 */
@Composable
fun ColumnScope.PaymentDialogCardContent(
    directPayEnabled: Boolean,
    onMixedPayment: () -> Unit,
    onMemberCard: () -> Unit,
    onDismiss: () -> Unit,
    showWechatAlipayMenu: MutableState<Boolean>,
    showSqbMenu: MutableState<Boolean>,
    finalAmount: Double,
    onRounding: () -> Double,
    currentRoundingType: RoundingType,
    onRoundingTypeChange: (RoundingType) -> Unit,
    showCashInput: MutableState<Boolean>,
    showManualRecord: MutableState<Boolean>,
    onScanPaySelected: (PaymentMethod) -> Unit,
    onShowQrSelected: (PaymentMethod) -> Unit,
    onVoucher: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(PosSpace.lg), verticalAlignment = Alignment.CenterVertically) {
        Text("选择支付方式", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // String.format uses the default locale here, while the sibling dialogs format amounts
        // with formatMoney.
        Text("应收 ¥${"%.2f".format(finalAmount)}", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = PosColor.danger)
        IconButton(onClick = onDismiss, content = PaymentDialogSingletons.closeIcon)
    }
    Row(Modifier.padding(horizontal = PosSpace.lg), horizontalArrangement = Arrangement.spacedBy(PosSpace.sm), verticalAlignment = Alignment.CenterVertically) {
        // There is one chip per RoundingType entry. A chip shows as selected only when
        // currentRoundingType changes, so a tap shows up only after the caller passes the new type
        // back in.
        RoundingType.entries.forEach { t ->
            FilterChip(selected = t == currentRoundingType, onClick = { onRoundingTypeChange(t) }, label = { Text(t.displayName) })
        }
        // onRounding returns a Double, but that result is discarded here; only the call's side
        // effects matter.
        OutlinedButton(onClick = { onRounding() }, content = PaymentDialogSingletons.roundOffLabel)
    }
    // weight(1f) lets whichever body is shown take all the height left between the header rows and
    // the cancel button.
    val gridModifier = Modifier.weight(1f).padding(PosSpace.lg)
    val arrangement = Arrangement.spacedBy(PosSpace.md)
    // The order of the branches decides precedence, so showSqbMenu is checked before
    // showWechatAlipayMenu.
    when {
        showSqbMenu.value -> {
            // The back button clears showSqbMenu through HideSqbMenu, which returns to the
            // top-level grid unless the other flag is set.
            TextButton(onClick = HideSqbMenu(showSqbMenu), modifier = Modifier.padding(horizontal = PosSpace.sm), content = PaymentDialogSingletons.backToMethodsLabel)
            Row(gridModifier, horizontalArrangement = arrangement) {
                // The two Shouqianba cards split the row evenly. Their actions wrap the same
                // selection callbacks that the WeChat/Alipay submenu uses.
                PaymentGridItem(Icons.Default.QrCode2, "收钱吧扫付款码", "扫码枪扫顾客付款码", PosColor.teal, ShouqianbaScanPayAction(onScanPaySelected), Modifier.weight(1f))
                PaymentGridItem(Icons.Default.QrCode, "收钱吧出示收款码", "展示收款码给顾客扫", PosColor.teal, ShouqianbaShowQrAction(onShowQrSelected), Modifier.weight(1f))
            }
        }
        showWechatAlipayMenu.value -> {
            TextButton(onClick = HideWechatAlipayMenu(showWechatAlipayMenu), modifier = Modifier.padding(horizontal = PosSpace.sm), content = PaymentDialogSingletons.backToMethodsLabel)
            // The WeChat/Alipay submenu is a two-column grid whose content comes from
            // WechatAlipayMenuGridContent.
            LazyVerticalGrid(GridCells.Fixed(2), gridModifier, verticalArrangement = arrangement, horizontalArrangement = arrangement,
                content = WechatAlipayMenuGridContent(onScanPaySelected, onShowQrSelected))
        }
        else -> {
            LazyVerticalGrid(GridCells.Fixed(3), gridModifier, verticalArrangement = arrangement, horizontalArrangement = arrangement,
                content = PaymentGridContent(directPayEnabled, showCashInput, showSqbMenu, showWechatAlipayMenu, onMixedPayment, onMemberCard, showManualRecord, onVoucher))
            // The hint appears under the top-level grid only when direct pay is disabled.
            if (!directPayEnabled) PaymentDialogSingletons.shouqianbaFirstHint()
        }
    }
    OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(PosSpace.lg), content = PaymentDialogSingletons.cancelLabel)
}
