/*
 * Supplies a lazy-list footer: a small gray note followed by a 24 dp spacer.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * The 10 sp note says coupon and member discounts count separately only if chosen at checkout, and
 * that the data comes from this device's orders.
 */
val ReportFootnote: @Composable LazyItemScope.() -> Unit = { 
              Text("说明：优惠券/会员折扣需收银台在结算时选择对应优惠才会分别计入；当前数据来自本机订单。", color = PosColor.ink500, fontSize = 10.sp)
              Spacer(modifier = Modifier.height(24.dp))
            }
