/*
 * Shows a button caption as 15sp text.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * 作用：拍照识别页"加入购物车"按钮文案。
 * 限制：仅用于 AiRecognizePage。
 */
@Composable
private fun RowScope.AddToCartButtonLabel(buttonText: String) {
    // As a RowScope extension it can only be called inside row content, such as a button's content
    // slot.
    Text(buttonText, fontSize = 15.sp)
}
