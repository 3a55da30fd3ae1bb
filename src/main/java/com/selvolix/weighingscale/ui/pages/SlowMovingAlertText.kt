/*
 * Shows an error message as one list row, reading the text from shared state so the row recomposes
 * whenever that state changes.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

/** 错误提示行：以 ⚠ 前缀的红色正文（12sp）。 */
@Composable
internal fun LazyItemScope.SlowMovingAlertText(err: MutableState<String>) {
    Text("⚠ ${err.value}", color = PosColor.danger, fontSize = 12.sp)
}
