package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selvolix.weighingscale.ui.theme.PosColor

/** 退出确认弹窗的按钮文字。 */
internal object ComposableSingletonsMainScreen {
    val exitLabel: @Composable RowScope.() -> Unit = { Text("退出", color = PosColor.dangerDark) }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
}
