/*
 * Fills a row-scoped button body with a person icon, a 6 dp gap and a label showing the remaining
 * amount.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 会员卡余额补充按钮内容：显示剩余应付金额 */
@Composable
fun RowScope.ComplementRemainingButtonContent(remaining: Double) {
    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(6.dp))
    // The amount is formatted to two decimals in the default locale, so 3.5 shows as ¥3.50.
    Text("会员卡余额补充 ¥${"%.2f".format(remaining)}")
}
