/*
 * Drives a soft key through repeated press cycles inside a pointer input block and never returns,
 * so it runs until its coroutine is cancelled. Each down reports pressed true and then runs the
 * press action. Once no pointer is pressed, it reports false and waits for the next down. Both
 * callbacks are read through State, so the latest lambdas run.
 */
package com.selvolix.weighingscale.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitPressCycle(
    currentOnPressedChange: State<(Boolean) -> Unit>,
    currentOnPress: State<() -> Unit>
) {
    // 首次 down - 立即处理（无延迟）
    var down = awaitFirstDown(requireUnconsumed = false)
    // Consuming the down keeps other gesture handlers from also acting on it.
    down.consume()
    currentOnPressedChange.value(true)
    currentOnPress.value()

    // 循环: up → down → up → down...（连续连击）
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.none { it.pressed }) {
            // 手指抬起
            currentOnPressedChange.value(false)
            // 等待下一次按下（连续连击）
            val nextDown = awaitFirstDown(requireUnconsumed = false)
            nextDown.consume()
            currentOnPressedChange.value(true)
            currentOnPress.value()
        }
    }
}
