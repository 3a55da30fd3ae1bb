/*
 * Renders a full-width banner for server connection problems. Unknown and Connected draw nothing.
 * Checking, Disconnected and NotConfigured each pick a background color, icon and message through
 * parallel when blocks keyed on the same status. Disconnected and NotConfigured also get a
 * tappable action chip that calls onRetry or onSettingClick, so the caller does the actual retry
 * or navigation.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.main.ServerStatus
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 服务器连接状态提示条
 * 根据连接状态显示不同样式
 */
@Composable
fun ServerStatusBar(
    status: ServerStatus,
    message: String,
    onRetry: () -> Unit = {},
    onSettingClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // 只在非正常状态时显示
    if (status == ServerStatus.Unknown || status == ServerStatus.Connected) return

    // Only the three problem statuses get past the early return; for example, Disconnected maps to
    // PosColor.warning.
    val bgColor = when (status) {
        ServerStatus.Checking -> PosColor.info
        ServerStatus.Disconnected -> PosColor.warning
        ServerStatus.NotConfigured -> PosColor.danger
        else -> return
    }

    // Every branch yields PosColor.white, so changing the text color for one status means editing
    // only its branch.
    val textColor = when (status) {
        ServerStatus.Checking -> PosColor.white
        ServerStatus.Disconnected -> PosColor.white
        ServerStatus.NotConfigured -> PosColor.white
        else -> PosColor.white
    }

    val iconText = when (status) {
        ServerStatus.Checking -> "⏳"
        ServerStatus.Disconnected -> "❌"
        ServerStatus.NotConfigured -> "⚠️"
        else -> ""
    }

    val actionText = when (status) {
        ServerStatus.Checking -> "检测中..."
        ServerStatus.Disconnected -> "重试"
        ServerStatus.NotConfigured -> "去设置"
        else -> ""
    }

    // Checking is excluded, so no action chip appears while a connection check is running.
    val isClickable = status == ServerStatus.Disconnected || 
        status == ServerStatus.NotConfigured

    // 根据状态选择合适的提示文案
    val displayText = when (status) {
        ServerStatus.Checking -> "🔄 正在检测服务器连接..."
        ServerStatus.Disconnected -> "❌ 服务器连接失败"
        ServerStatus.NotConfigured -> "⚠️ 服务器地址未配置！"
        else -> ""
    }

    // SpaceBetween, together with weight(1f) on the left row, gives the message the space the chip
    // leaves over and keeps the chip pinned to the right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bgColor)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧：图标 + 消息
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = iconText,
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = displayText,
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // 右侧：操作按钮
        if (isClickable) {
            // The 20% white fill tints whatever bgColor lies beneath it. clickable comes before
            // padding, so the whole padded chip is the tap target.
            Box(
                modifier = Modifier
                    .background(PosColor.white.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                    .clickable {
                        // Only NotConfigured and Disconnected can reach this handler, so the else
                        // branch is the Disconnected retry path.
                        if (status == ServerStatus.NotConfigured) {
                            onSettingClick()
                        } else {
                            onRetry()
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = actionText,
                    color = PosColor.white,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
