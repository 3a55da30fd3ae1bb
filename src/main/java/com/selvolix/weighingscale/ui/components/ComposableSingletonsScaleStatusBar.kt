package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

// Composable lambdas shared by ScaleStatusBar, created once and reused.
object ComposableSingletonsScaleStatusBar {
  /**
   * Larger 22dp lock icon at 0.8 alpha, a softer variant of the 18dp full-white lock in lockIcon.
   */
  internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(1662960560,
      false, @Composable {
    Icon(imageVector = Icons.Default.Lock, contentDescription = "锁屏", modifier =
        Modifier.size(22.dp), tint = PosColor.white.copy(alpha = 0.8F))
  }) as @Composable () -> Unit

  /**
   * 18dp full-white lock, matching the size and tint of the camera icon in aiRecognizeButtonContent.
   */
  internal val lockIcon: @Composable () -> Unit = composableLambdaInstance(-102694706,
      false, @Composable {
    Icon(imageVector = Icons.Default.Lock, contentDescription = "锁屏", modifier =
        Modifier.size(18.dp), tint = PosColor.white)
  }) as @Composable () -> Unit

  /**
   * Cancel label for a RowScope slot, with no icon.
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(text = "取消", fontSize = 14.sp)
  }

  /**
   * The camera icon has a null contentDescription because the text beside it already names the
   * action, so screen readers do not announce it twice.
   */
  internal val aiRecognizeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.CameraAlt, contentDescription = null, modifier =
        Modifier.size(18.dp), tint = PosColor.white)
    // A 6dp gap separates the icon from its label.
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "AI识别商品", fontSize = 14.sp, fontWeight = FontWeight.Bold)
  }
}
