/*
 * Sets the exit-dialog flag once the horizontal drag, summed since the drag start, exceeds 30% of
 * the screen width in either direction.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** 横向滑动退出手势检测 — 横向拖动累计超过屏幕宽度 30% 时弹窗确认退出。 */
internal suspend fun PointerInputScope.detectExitSwipe(
    screenWidthPx: Float,
    showExitGestureDialog: MutableState<Boolean>
) {
    var accumulatedDrag = 0f
    detectHorizontalDragGestures(
        onDragStart = { accumulatedDrag = 0f },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            accumulatedDrag += dragAmount
            if (Math.abs(accumulatedDrag) > screenWidthPx * 0.3f) {
                // On a 1000 px screen, drags of 120, 120 and 80 px reach 320 > 300 and fire; the
                // reset lets a further 300 px fire again.
                accumulatedDrag = 0f
                showExitGestureDialog.value = true
            }
        }
    )
}
