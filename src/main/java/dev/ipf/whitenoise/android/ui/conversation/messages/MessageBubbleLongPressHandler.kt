package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class MessageBubbleLongPressHandler(
    private val haptics: HapticFeedback,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
    private val rowBoundsLeftPxState: MutableState<Float>,
    private val rowBoundsTopPxState: MutableState<Float>,
    private val longPressWindowPositionState: MutableState<Offset?>,
    private val longPressWindowYState: MutableState<Float?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a down that a child already consumed still start
            // long-press tracking.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Null means the pointer lifted or was cancelled before the timeout, so this gesture
            // ends without opening the menu.
            val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
            longPress.consume()

            val rowBounds = Offset(
                x = rowBoundsLeftPxState.value,
                y = rowBoundsTopPxState.value,
            )
            // The press position is relative to the row, so adding the stored row left/top gives
            // window coordinates. For example, a row at (0, 400) and a press at (30, 20) give (30,
            // 420).
            val positionInWindow = Offset(
                x = rowBounds.x + longPress.position.x,
                y = rowBounds.y + longPress.position.y,
            )
            longPressWindowPositionState.value = positionInWindow
            // Copies y from the position stored just above, so both states agree.
            longPressWindowYState.value = longPressWindowPositionState.value?.y
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onActionMenuOpenChange(true)
        }
    }
}
