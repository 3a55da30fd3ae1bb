/*
 * Holds composable lambdas for the product grid as object properties, so compositions reuse one
 * instance. It provides a white camera icon plus loading and error slots for an asynchronously
 * loaded product image, which share one green gradient.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.selvolix.weighingscale.ui.theme.PosColor
import com.selvolix.weighingscale.ui.theme.PosDimens

// Composable lambdas shared by ProductGrid, created once and reused.
object ComposableSingletonsProductGrid {
  /**
   * White camera icon at the theme's iconSize, labelled "recognize" for accessibility.
   */
  internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(
      1230820550, false, @Composable {
    Icon(imageVector = Icons.Default.CameraAlt, contentDescription = "识别", tint =
        Color.White, modifier = Modifier.size(PosDimens.iconSize))
  }) as @Composable () -> Unit

  /**
   * Fills the image area with the gradient while Coil loads. The scope and Loading state are
   * ignored, so every loading state looks alike. The alpha 66.0E-2F is 0.66.
   */
  internal val loadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
      composableLambdaInstance(-289863406, false, @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
    Box(modifier = Modifier.fillMaxSize().background(brush = Brush.linearGradient(colors =
        listOf(PosColor.green.copy(alpha = 66.0E-2F), PosColor.greenDark.copy(alpha =
        66.0E-2F)))))
  }) as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

  /**
   * Uses the same gradient as the loading slot, so a failed tile keeps its look. The Error state
   * is ignored, so no cause is shown.
   */
  internal val errorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
      composableLambdaInstance(-1589236152, false, @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
    Box(modifier = Modifier.fillMaxSize().background(brush = Brush.linearGradient(colors =
        listOf(PosColor.green.copy(alpha = 66.0E-2F), PosColor.greenDark.copy(alpha =
        66.0E-2F)))), contentAlignment = Alignment.Center) {
      // Half-transparent 10sp "load failed" caption, centered by the Box's contentAlignment.
      Text(text = "加载失败", color = Color.White.copy(alpha = 0.5F), fontSize = 10.sp)
    }
  }) as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit
}
