/*
 * Supplies the recharge button's icon-and-text content as one shared RowScope lambda, and
 * ComposableSingletonsMemberPage.rechargeLabel points to this same instance.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 充值按钮内容 lambda
 */
internal object RechargeButtonContent {
  /**
   * No tint is passed, so Icon uses Material3's default LocalContentColor and follows the
   * enclosing button's content color. The 16dp icon is sized to sit beside the 12sp label.
   */
  val content: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.AccountBalanceWallet, contentDescription = null,
      modifier = Modifier.size(16.dp)
    )
    Text("充值", fontSize = 12.sp)
  }
}
