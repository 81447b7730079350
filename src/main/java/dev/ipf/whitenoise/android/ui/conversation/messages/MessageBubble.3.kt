package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/**
 * These accessors only read or write the holder's value; a read during composition makes the
 * reader recompose when the value changes.
 */
private fun getLongPressWindowPosition(delegate: MutableState<Offset?>): Offset? = delegate.value

private fun setLongPressWindowPosition(
    delegate: MutableState<Offset?>,
    offset: Offset?,
) {
    delegate.value = offset
}

private fun getLongPressWindowY(delegate: MutableState<Float?>): Float? = delegate.value

private fun setLongPressWindowY(
    delegate: MutableState<Float?>,
    y: Float?,
) {
    delegate.value = y
}

private fun getRowBoundsLeftPx(delegate: MutableState<Float>): Float = delegate.value

private fun setRowBoundsLeftPx(
    delegate: MutableState<Float>,
    value: Float,
) {
    delegate.value = value
}

private fun getRowBoundsTopPx(delegate: MutableState<Float>): Float = delegate.value

private fun setRowBoundsTopPx(
    delegate: MutableState<Float>,
    value: Float,
) {
    delegate.value = value
}

private fun getSwipeDrag(delegate: MutableState<Float>): Float = delegate.value

private fun setSwipeDrag(
    delegate: MutableState<Float>,
    value: Float,
) {
    delegate.value = value
}

private fun getAnimatedSwipeOffset(state: State<Float>): Float = state.value

private fun getTextSelectionSeeded(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setTextSelectionSeeded(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun reportPlainTextLayoutIfReady(
    textSelectionMode: Boolean,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    plainTextLayoutKey: Any,
) {
    // Outside selection mode nothing is recorded. An entry is written only once both the layout
    // result and its coordinates exist; if either is missing, any earlier entry for this key stays
    // as it was.
    if (!textSelectionMode) return
    val textLayout = plainTextLayoutTracker.layoutResult ?: return
    val coords = plainTextLayoutTracker.coordinates ?: return
    // The same key serves as map key and as source, so a later report replaces this bubble's entry
    // instead of adding a second one.
    selectableTextLayouts[plainTextLayoutKey] =
        SelectableTextLayout(
            source = plainTextLayoutKey,
            layoutResult = textLayout,
            coordinates = coords,
        )
}

private fun getEmojiPickerOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setEmojiPickerOpen(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getExpandedFullView(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setExpandedFullView(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getInfoSheetOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setInfoSheetOpen(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getForwardSheetOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setForwardSheetOpen(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getEditHistoryOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setEditHistoryOpen(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getReactionSheetOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setReactionSheetOpen(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getCustomizeReactionsOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setCustomizeReactionsOpen(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getRestoreReactionPickerExpanded(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setRestoreReactionPickerExpanded(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun getModeratorDeleteConfirmationOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setModeratorDeleteConfirmationOpen(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

private fun beginReply(
    readOnly: Boolean,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    // In read-only mode no reply target is set and the menu is left open.
    if (readOnly) return
    controller.replyingTo = record
    onActionMenuOpenChange(false)
}

private fun openInfoSheet(
    onActionMenuOpenChange: (Boolean) -> Unit,
    infoSheetOpen: MutableState<Boolean>,
) {
    onActionMenuOpenChange(false)
    setInfoSheetOpen(infoSheetOpen, true)
}

private fun launchConfirmedDeleteForEveryone(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    appState.launchMutation {
        controller.deleteMessage(record)
    }
}

private fun reactWithEmoji(
    deleted: Boolean,
    readOnly: Boolean,
    onReactionEmojiPicked: (String) -> Unit,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    // Deleted messages and read-only conversations ignore the pick entirely; otherwise the
    // callback runs before the toggle is launched.
    if (deleted || readOnly) return
    onReactionEmojiPicked(emoji)
    appState.launchMutation {
        controller.toggleReaction(emoji, record)
    }
}

private fun copyMessageText(
    clipboard: ClipboardManager,
    displayedBody: String,
    appState: WhiteNoiseAppState,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    // Copies the body as displayed rather than a value taken from the record.
    clipboard.setText(AnnotatedString(displayedBody))
    appState.present(R.string.copied)
    onActionMenuOpenChange(false)
}

/**
 * Clears every collected layout before selection mode turns on, so layouts from an earlier
 * selection cannot mix with the ones reported next. The seeded flag is reset so the new session
 * can be seeded again.
 */
private fun beginTextSelection(
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    onActionMenuOpenChange: (Boolean) -> Unit,
    onTextSelectionModeChange: (Boolean) -> Unit,
    textSelectionSeeded: MutableState<Boolean>,
) {
    selectableTextLayouts.clear()
    setTextSelectionSeeded(textSelectionSeeded, false)
    onActionMenuOpenChange(false)
    onTextSelectionModeChange(true)
}

private fun beginForward(
    forwardBody: String?,
    onActionMenuOpenChange: (Boolean) -> Unit,
    forwardSheetOpen: MutableState<Boolean>,
) {
    // Without a forwardable body the action does nothing, and the menu stays open.
    forwardBody ?: return
    onActionMenuOpenChange(false)
    setForwardSheetOpen(forwardSheetOpen, true)
}

private fun requestDeleteForEveryone(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // A message that cannot be deleted for everyone is ignored. Otherwise, depending on authorship
    // and admin status, this either opens the confirmation dialog or deletes at once, never both.
    if (!canDeleteForEveryone) return
    if (requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin)) {
        setModeratorDeleteConfirmationOpen(moderatorDeleteConfirmationOpen, true)
    } else {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}
