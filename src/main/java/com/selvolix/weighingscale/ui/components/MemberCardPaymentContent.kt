/*
 * Renders the body of a dialog for taking payment from a member card balance, driven entirely by
 * values the caller passes into MemberCardPaymentContent. With no member it shows only a prompt
 * and a select-member button. With a member it shows the amount after deductions, the card balance
 * and the top-up amount, then one action chosen by the enough flag. Each user action only invokes
 * one of the callbacks, so all state changes happen in the caller, which must recompose with a new
 * instance to show a chosen member. A cancel button is shown in every case.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.data.model.Member

/**
 * Holds an immutable snapshot of the screen's inputs, and a null member switches the whole layout
 * to the selection prompt. enough is taken as given and is not recomputed here from balance and
 * safeFinalAmount, and remaining is displayed exactly as passed.
 */
internal class MemberCardPaymentContent(
    private val member: Member?,
    private val onSelectMember: () -> Unit,
    private val enough: Boolean,
    private val onConfirm: () -> Unit,
    private val onComplement: () -> Unit,
    private val onDismiss: () -> Unit,
    private val safeFinalAmount: Double,
    private val balance: Double,
    private val remaining: Double,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column, for example
     * via with(instance) { Content() }. The body draws its own padded Column and does not use the
     * outer scope directly.
     */
    @Composable
    fun ColumnScope.Content() {
            Column(
                modifier = Modifier
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 标题
                Text(
                    text = "会员卡余额收款",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(modifier = Modifier.height(16.dp))

                // Without a member the amount card and pay buttons are skipped entirely, so no
                // amounts are shown and onConfirm and onComplement cannot be reached.
                if (member == null) {
                    // 尚未选择会员：提示并引导选择会员
                    Text(
                        text = "请先选择会员，再使用会员卡余额收款",
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Button(
                        onClick = { onSelectMember() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        content = {
                            Text(
                                text = "选择会员",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    )
                } else {
                    // 已选会员：显示抵扣/余额信息卡片
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            // Amounts are formatted with two decimals using the device's default
                            // locale, so 12.5 becomes 12.50, and some locales print a comma as the
                            // separator.
                            Text(
                                text = "抵扣后金额：¥${String.format("%.2f", safeFinalAmount)}",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "会员卡余额：¥${String.format("%.2f", balance)}",
                                fontSize = 13.sp
                            )
                            Text(
                                text = "补足金额：¥${String.format("%.2f", remaining)}",
                                fontSize = 13.sp
                            )
                            // The hint text follows the same enough flag as the action button
                            // below, so the card and the button always agree.
                            if (enough) {
                                Text(text = "余额充足可直接支付", fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                            } else {
                                Text(text = "余额不足，可补足金额完成收款", fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                                Text(
                                    text = "补足方式按会员储值规则执行",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(20.dp))

                    // Exactly one primary action is offered: confirm when the flag says the
                    // balance covers the amount, otherwise the complement flow, whose handling
                    // lives in the caller.
                    if (enough) {
                        // 余额充足：直接按抵扣后金额结算
                        Button(
                            onClick = { onConfirm() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                        ) {
                            Icon(Icons.Default.Person, contentDescription = null)
                            Spacer(modifier = Modifier.width(8.dp))
                            // The label repeats safeFinalAmount in the same two-decimal format as
                            // the card, so the cashier sees the sum being charged.
                            Text("使用会员卡支付 ¥${String.format("%.2f", safeFinalAmount)}")
                        }
                    } else {
                        // 余额不足：进入补差流程
                        Button(
                            onClick = { onComplement() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            content = {
                                Icon(Icons.Default.Add, contentDescription = null)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("余额不足 - 补足差额")
                            }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Cancel sits outside the member branch, so the dialog can be dismissed whether or
                // not a member is selected; onDismiss is passed as-is.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("取消") }
                )
            }
    }
}
