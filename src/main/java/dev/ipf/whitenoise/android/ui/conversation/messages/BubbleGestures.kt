package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

private class PlacedHolder {
    var coordinates: LayoutCoordinates? = null
}

/**
 * Calls [onDoubleTap] with the second tap's window position (null if not placed yet). The first
 * tap is left unconsumed, so the bubble's own long press and swipe still see it.
 */
fun Modifier.bubbleDoubleTapContextMenu(onDoubleTap: (Offset?) -> Unit): Modifier = composed {
    val currentOnDoubleTap = rememberUpdatedState(onDoubleTap)
    val placed = remember { PlacedHolder() }
    onGloballyPositioned { placed.coordinates = it }.pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            if (waitForUpOrCancellation() == null) return@awaitEachGesture
            val second = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) { awaitFirstDown() }
                ?: return@awaitEachGesture
            second.consume()
            val up = waitForUpOrCancellation() ?: return@awaitEachGesture
            up.consume()
            val coordinates = placed.coordinates?.takeIf { it.isAttached }
            currentOnDoubleTap.value(coordinates?.localToWindow(second.position))
        }
    }
}

/**
 * A press held past the long-press timeout belongs to the bubble: the rest of it (moves and
 * release) is consumed before the text sees it, so it neither taps a link nor drags a selection.
 */
fun Modifier.bubbleScopedLongPressGestures(): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var pressed = true
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            while (pressed) {
                pressed = awaitPointerEvent(PointerEventPass.Initial).changes.any { it.id == down.id && it.pressed }
            }
        }
        while (pressed) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
            pressed = event.changes.any { it.pressed }
        }
    }
}
