package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.ReplySwipe
import dev.ipf.whitenoise.android.state.ConversationController

private class MessageBubbleDragHandler(
    private val replySwipeThresholdPx: Float,
    private val swipeDragState: MutableState<Float>,
    private val readOnly: Boolean,
    private val controller: ConversationController?,
    private val record: AppMessageRecordFfi,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
    private val maxSwipeOffsetPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                if (
                    ReplySwipe.shouldTriggerReply(
                        swipeDragState.value,
                        0f,
                        threshold = replySwipeThresholdPx,
                    )
                ) {
                    beginReply(readOnly, controller, record, onActionMenuOpenChange)
                }
                swipeDragState.value = 0f
            },
            onDragCancel = { swipeDragState.value = 0f },
        ) { change, dragAmount ->
            val previous = swipeDragState.value
            val next = ReplySwipe.visualOffset(
                previous + dragAmount,
                maxOffset = maxSwipeOffsetPx,
            )
            // Consumes when the clamped offset moved, or on any rightward drag even if the offset
            // stayed clamped. Other drags stay unconsumed so other handlers can take them.
            if (next != previous || dragAmount > 0f) change.consume()
            swipeDragState.value = next
        }
    }
}
