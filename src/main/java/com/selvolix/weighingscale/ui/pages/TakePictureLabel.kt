/*
 * Draws a camera icon, a 6dp gap and the 拍照 text side by side, for use inside a Row-like slot such
 * as button content.
 */
package com.selvolix.weighingscale.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 拍照识别页“拍照”按钮文案。 */
@Composable
internal fun RowScope.TakePictureLabel() {
    Icon(Icons.Default.PhotoCamera, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("拍照")
}
