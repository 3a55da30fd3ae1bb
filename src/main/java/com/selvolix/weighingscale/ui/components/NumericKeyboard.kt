/*
 * Renders an on-screen numeric keypad inside a rounded surface and turns each tap into a call on
 * one of the caller's callbacks, so the caller owns the entered text and the keypad keeps no input
 * state of its own. NumericKeyboard picks one of two layouts by the compact flag: a full grid
 * built from NumRow and NumKey rows, or CompactNumericKeyboard with four keys per row and an extra
 * "00" key. Every key is a NumKey, which holds only its own pressed flag for the highlight. Both
 * layouts add a confirm bar last, only when a confirm callback is given and showConfirm is true.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvolix.weighingscale.ui.theme.PosColor

/**
 * 称单号码键盘。
 * 包含数字 0-9、小数点、退格、清空、退出键，以及独立的称单操作按钮。
 */
@Composable
fun NumericKeyboard(
    onKeyPress: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    // 称单操作按钮
    onConfirm: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    showConfirm: Boolean = true,
    compact: Boolean = false,
    dismissLabel: String = "退出",
    confirmText: String = "确定结账",
) {
    // The caller's modifier comes first and fillMaxWidth follows it, so the keypad takes the full
    // width it is given unless the caller's modifier already constrains it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        // Compact mode uses 6 dp of inner padding instead of 8 dp. The layout is chosen inside
        // this Column, so both layouts share the same surface and padding.
        Column(modifier = Modifier.padding(if (compact) 6.dp else 8.dp)) {
            if (compact) {
                CompactNumericKeyboard(
                    onKeyPress = onKeyPress,
                    onDelete = onDelete,
                    onClear = onClear,
                    onDismiss = onDismiss,
                    onConfirm = onConfirm,
                    confirmEnabled = confirmEnabled,
                    showConfirm = showConfirm,
                    dismissLabel = dismissLabel,
                    confirmText = confirmText,
                )
                // Returning from the Column lambda stops the full layout from also being composed
                // beneath the compact one; without it both grids would show.
                return@Column
            }

            // Row 1: 1 2 3
            NumRow(listOf("1", "2", "3"), onKeyPress)

            // Row 2: 4 5 6
            NumRow(listOf("4", "5", "6"), onKeyPress)

            // Row 3: 7 8 9
            NumRow(listOf("7", "8", "9"), onKeyPress)

            // Row 4: . 0 退格
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each key in the full layout has weight 1, so the three keys in a row split the
                // width evenly after the 6 dp gaps. The decimal point is passed through as the
                // string ".", and any check on repeated points is left to onKeyPress.
                NumKey(".", onClick = { onKeyPress(".") }, modifier = Modifier.weight(1f))
                NumKey("0", onClick = { onKeyPress("0") }, modifier = Modifier.weight(1f))
                // Backspace has no text label, so NumKey falls back to the content slot. It calls
                // onDelete rather than onKeyPress, so the caller never receives a key string for
                // it.
                NumKey(
                    onClick = onDelete,
                    background = PosColor.dangerSoft,
                    modifier = Modifier.weight(1f),
                    content = {
                        Text("退格", fontSize = 18.sp, fontWeight = FontWeight.Medium)
                    },
                )
            }

            // Row 5: 清空 退出
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Clear goes through the text label path of NumKey, so textColor applies to it;
                // labels drawn through content, such as backspace and exit, ignore textColor.
                NumKey(
                    text = "清空",
                    onClick = onClear,
                    background = PosColor.warningSoft,
                    textColor = PosColor.warningDark,
                    modifier = Modifier.weight(1f),
                )
                // The exit key only calls onDismiss, so hiding the keypad is up to the caller.
                // dismissLabel lets the key read something other than the default.
                NumKey(
                    onClick = onDismiss,
                    background = PosColor.brandSoft,
                    modifier = Modifier.weight(1f),
                    content = {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The text beside the icon names the key, so the icon has no content
                            // description of its own.
                            Icon(
                                imageVector = Icons.Filled.KeyboardArrowDown,
                                contentDescription = null,
                                tint = PosColor.brand,
                            )
                            Text(
                                dismissLabel,
                                color = PosColor.brand,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    },
                )
            }

            // Row 6: 称单操作按钮组（仅 onConfirm 不为空且 showConfirm 时显示）
            if (onConfirm != null && showConfirm) {
                // The confirm bar is a plain Box instead of a NumKey, so it has no pressed
                // highlight and keeps its fixed 52 dp height.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // When confirmEnabled is false, the bar turns grey and clickable is disabled,
                    // so taps are ignored without the caller needing its own guard. The bar still
                    // takes up its space.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .background(
                                if (confirmEnabled) PosColor.successDark else PosColor.ink400,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable(enabled = confirmEnabled, onClick = onConfirm),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(confirmText, color = PosColor.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * The compact layout moves the action keys into a fourth column, so it needs one fewer row than
 * the full layout. Rows are separated by the Column's 4 dp spacing rather than by per-row padding.
 */
@Composable
private fun CompactNumericKeyboard(
    onKeyPress: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)?,
    confirmEnabled: Boolean,
    showConfirm: Boolean,
    dismissLabel: String = "退出",
    confirmText: String = "确定结账",
) {
    // keyHeight goes into each key's modifier ahead of NumKey's own 48 dp height. Because the
    // first size constraint in a modifier chain wins, compact keys end up 40 dp tall.
    val keyHeight = 40.dp
    val gap = 4.dp

    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // Row 1: 1 2 3 退格
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Digits are written out one by one rather than through NumRow, because NumRow adds
            // its own 4 dp vertical padding and 6 dp gaps and does not take keyHeight.
            NumKey("1", onClick = { onKeyPress("1") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey("2", onClick = { onKeyPress("2") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey("3", onClick = { onKeyPress("3") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey(
                onClick = onDelete,
                background = PosColor.dangerSoft,
                modifier = Modifier.weight(1f).height(keyHeight),
                content = {
                    Text("退格", fontSize = 18.sp, fontWeight = FontWeight.Medium)
                },
            )
        }

        // Row 2: 4 5 6 清空
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            NumKey("4", onClick = { onKeyPress("4") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey("5", onClick = { onKeyPress("5") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey("6", onClick = { onKeyPress("6") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey(
                text = "清空",
                onClick = onClear,
                background = PosColor.warningSoft,
                textColor = PosColor.warningDark,
                modifier = Modifier.weight(1f).height(keyHeight),
            )
        }

        // Row 3: 7 8 9 退出
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            NumKey("7", onClick = { onKeyPress("7") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey("8", onClick = { onKeyPress("8") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey("9", onClick = { onKeyPress("9") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey(
                onClick = onDismiss,
                background = PosColor.brandSoft,
                modifier = Modifier.weight(1f).height(keyHeight),
                content = {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = null,
                            tint = PosColor.brand,
                        )
                        Text(
                            dismissLabel,
                            color = PosColor.brand,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                },
            )
        }

        // Row 4: . 0 00
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Weights of 1, 2 and 1 make the zero key double width. For example, in a 300 dp row
            // the two 4 dp gaps leave 292 dp, split into 73, 146 and 73 dp. The "00" key sends
            // "00" in one call, so the caller receives both zeros as a single string.
            NumKey(".", onClick = { onKeyPress(".") }, modifier = Modifier.weight(1f).height(keyHeight))
            NumKey("0", onClick = { onKeyPress("0") }, modifier = Modifier.weight(2f).height(keyHeight))
            NumKey("00", onClick = { onKeyPress("00") }, modifier = Modifier.weight(1f).height(keyHeight))
        }

        // The same rule as the full layout applies: the bar appears only with a confirm callback
        // and showConfirm set. Here it sits directly in the Column and is 46 dp tall, with
        // slightly smaller text.
        if (onConfirm != null && showConfirm) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(
                        if (confirmEnabled) PosColor.successDark else PosColor.ink400,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable(enabled = confirmEnabled, onClick = onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                Text(confirmText, color = PosColor.white, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Lays out one evenly weighted row of plain text keys, each sending its own label to onKeyPress.
 */
@Composable
private fun NumRow(keys: List<String>, onKeyPress: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each lambda captures its own iteration's key, so a tap on "5" sends "5" and not the
        // row's last key. An empty list yields an empty row.
        for (key in keys) {
            NumKey(key, onClick = { onKeyPress(key) }, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Draws one rounded key with a base background, a brand-tinted overlay while pressed, and either a
 * text label or custom content.
 */
@Composable
private fun NumKey(
    text: String? = null,
    onClick: () -> Unit,
    background: Color = MaterialTheme.colorScheme.surfaceVariant,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    // The pressed flag belongs to each key and is remembered across recompositions, so
    // highlighting one key never affects another.
    var pressed by remember { mutableStateOf(false) }

    // Two backgrounds are stacked: the key's own colour, then an overlay that is transparent at
    // rest and brand colour at 18 percent alpha while pressed. pressAction receives the click
    // handler and a callback whose Boolean is stored in pressed, which drives the overlay.
    Box(
        modifier = modifier
            .height(48.dp)
            .background(background, RoundedCornerShape(8.dp))
            .background(
                if (pressed) PosColor.brand.copy(alpha = 0.18f) else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .pressAction(onClick) { pressed = it },
        contentAlignment = Alignment.Center,
    ) {
        // A text label takes precedence over custom content
        if (text != null) {
            Text(
                text = text,
                color = textColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        } else {
            // content runs only when text is null. With the default empty content, a key with
            // neither shows as a blank tile that still responds to taps.
            content()
        }
    }
}
