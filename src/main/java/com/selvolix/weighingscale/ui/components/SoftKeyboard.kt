/*
 * Draws an on-screen keyboard of digits, uppercase letters and function keys, acting on each key
 * the instant a finger touches it instead of on lift. SoftKeyboard stacks four rows of character
 * keys above a function row. Character keys pass their label string to onKeyPress, and space sends
 * " ". Backspace, clear and dismiss call onDelete, onClear and onDismiss. KeyboardRow and
 * KeyboardKey build the equal-width character keys, and every key, function keys included, gets
 * its touch handling from the pressAction modifier. pressAction reads raw pointer events, firing
 * the action on Press and reporting pressed state on Press and Release; only KeyboardKey uses that
 * state to tint itself.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 软键盘组件
 */
@Composable
fun SoftKeyboard(
    onKeyPress: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on Unit, this effect runs once when the keyboard enters composition and logs that
    // press-to-fire input is active; recompositions do not log again.
    LaunchedEffect(Unit) {
        AppLogCollector.i(
            "SoftKeyboard",
            "[输入提速 v1.4.403] 自绘键盘启用按下即触发",
        )
    }

    // The caller's modifier comes first in the chain, so a width limit it sets still applies
    // before fillMaxWidth stretches the panel within it.
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp
    ) {
        // Rows stack with 5 dp gaps, matching the 5 dp horizontal spacing inside each row so gaps
        // between keys look even both ways.
        Column(
            modifier = Modifier.padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // 数字行
            KeyboardRow(
                keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
                onKeyPress = onKeyPress
            )
            
            // QWERTY第一行
            KeyboardRow(
                keys = listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"),
                onKeyPress = onKeyPress
            )
            
            // QWERTY第二行
            KeyboardRow(
                keys = listOf("A", "S", "D", "F", "G", "H", "J", "K", "L"),
                onKeyPress = onKeyPress
            )
            
            // QWERTY第三行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // This row is spelled out key by key because it also holds backspace. With seven
                // letters at weight 1 and backspace at 1.4, backspace gets 1.4 of 8.4 weight
                // units, about a sixth of the width left after gaps.
                KeyboardKey("Z", { onKeyPress("Z") }, modifier = Modifier.weight(1f))
                KeyboardKey("X", { onKeyPress("X") }, modifier = Modifier.weight(1f))
                KeyboardKey("C", { onKeyPress("C") }, modifier = Modifier.weight(1f))
                KeyboardKey("V", { onKeyPress("V") }, modifier = Modifier.weight(1f))
                KeyboardKey("B", { onKeyPress("B") }, modifier = Modifier.weight(1f))
                KeyboardKey("N", { onKeyPress("N") }, modifier = Modifier.weight(1f))
                KeyboardKey("M", { onKeyPress("M") }, modifier = Modifier.weight(1f))

                // 删除键（按下即触发）
                Box(
                    modifier = Modifier
                        .weight(1.4f)
                        .height(44.dp)
                        .background(PosColor.line200, RoundedCornerShape(6.dp))
                        .pressAction(onDelete),
                    contentAlignment = Alignment.Center
                ) {
                    // Backspace passes no onPressedChange to pressAction, so it fires onDelete on
                    // touch but shows no pressed highlight.
                    Icon(
                        Icons.AutoMirrored.Filled.Backspace,
                        contentDescription = "退格",
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            
            // 底部功能行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // 空格键（按下即触发）
                Box(
                    modifier = Modifier
                        .weight(2f)
                        .height(44.dp)
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
                        .pressAction({ onKeyPress(" ") }),
                    contentAlignment = Alignment.Center
                ) {
                    // Weights in this row are 2 for space, 1.4 for clear and 1.8 for dismiss, 5.2
                    // in all. Space takes 2/5.2, about 38% of the width after gaps.
                    Text(
                        "空格",
                        color = PosColor.ink500,
                        fontSize = 13.sp
                    )
                }

                // 清空键
                Box(
                    modifier = Modifier
                        .weight(1.4f)
                        .height(44.dp)
                        .background(PosColor.warningSoft, RoundedCornerShape(6.dp))
                        .pressAction(onClear),
                    contentAlignment = Alignment.Center
                ) {
                    // Clear also fires on touch, so a single tap empties the input through onClear
                    // with no confirming step.
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "清空",
                        tint = PosColor.warningDark
                    )
                }

                // 收起键
                Box(
                    modifier = Modifier
                        .weight(1.8f)
                        .height(44.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                        .pressAction(onDismiss),
                    contentAlignment = Alignment.Center
                ) {
                    // The arrow icon and label sit side by side, centred as one group inside the
                    // Box, with a 2 dp spacer between them.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            null,
                            modifier = Modifier.size(20.dp),
                            tint = PosColor.white
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        Text(
                            "收起",
                            color = PosColor.white,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * 键盘行
 */
@Composable
private fun KeyboardRow(
    keys: List<String>,
    onKeyPress: (String) -> Unit
) {
    // Each key has weight 1, so a row divides the full width equally. The nine-key A to L row
    // therefore has keys slightly wider than the ten-key rows.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        keys.forEach { key ->
            KeyboardKey(
                text = key,
                onClick = { onKeyPress(key) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * 软键盘用的"按下即触发"修饰符。
 *
 * - `pointerInput`：手指落下瞬间就回调，不等抬手。
 * - `onPressedChange`：按下/抬起时切换按键视觉高亮。
 */
@Composable
fun Modifier.pressAction(
    onPress: () -> Unit,
    onPressedChange: (Boolean) -> Unit = {},
): Modifier {
    // pointerInput(Unit) never restarts, so its loop would keep calling the lambdas from the first
    // composition. Reading through these holders makes it call the latest ones passed in.
    val currentOnPress by rememberUpdatedState(onPress)
    val currentOnPressedChange by rememberUpdatedState(onPressedChange)
    // The gesture coroutine lives as long as this modifier stays in composition, since its key
    // never changes.
    return this.pointerInput(Unit) {
        awaitPointerEventScope {
            // The loop has no exit of its own; it stops only when the coroutine is cancelled as
            // the element leaves composition.
            while (true) {
                val event = awaitPointerEvent()
                // Events are never consumed here, so other handlers still see them, and types
                // other than Press and Release, such as Move, are ignored.
                when (event.type) {
                    // The action fires once per Press event. Holding a finger down does not repeat
                    // it, and lifting adds nothing, since Release only clears the highlight.
                    PointerEventType.Press -> {
                        currentOnPressedChange(true)
                        currentOnPress()
                    }
                    PointerEventType.Release -> currentOnPressedChange(false)
                }
            }
        }
    }
}

/**
 * 键盘按键。
 *
 * - 落下即触发（onPress 在 `event.type == Press` 立即回调）
 * - 视觉只做按下切换
 */
@Composable
private fun KeyboardKey(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each key keeps its own pressed flag, remembered at its place in the composition and flipped
    // by pressAction on Press and Release.
    var pressed by remember { mutableStateOf(false) }

    // The background switches between primary at 18% alpha while pressed and the plain surface
    // colour otherwise, so the highlight shows only during the touch.
    Box(
        modifier = modifier
            .height(44.dp)
            .background(
                if (pressed) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                else MaterialTheme.colorScheme.surface,
                RoundedCornerShape(6.dp),
            )
            .pressAction(onClick, onPressedChange = { pressed = it }),
        contentAlignment = Alignment.Center,
    ) {
        // The label is drawn exactly as given, so the key shows the same string that onKeyPress
        // sends.
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
