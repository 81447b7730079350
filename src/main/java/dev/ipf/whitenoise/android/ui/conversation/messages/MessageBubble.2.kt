package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.state.BubbleSide
import dev.ipf.whitenoise.android.state.BubbleTheme
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import dev.ipf.whitenoise.android.ui.theme.isAmoledSurfaceTheme

@Composable
internal fun MessageBubble(
    item: TimelineMessage,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    composerTextState: ComposerTextState,
    highlighted: Boolean,
    selectionMode: Boolean,
    textSelectionMode: Boolean,
    onTextSelectionModeChange: (Boolean) -> Unit,
    onTextSelectionBoundsChange: (Rect?) -> Unit,
    batchSelectable: Boolean,
    selected: Boolean,
    onToggleSelection: () -> Unit,
    quickReactionEmojis: List<String>,
    isActionMenuOpen: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    onReactionEmojiPicked: (String) -> Unit,
    onQuickReactionsSave: (List<String>) -> Unit,
    onQuickReactionsReset: () -> Unit,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    composerGate: ComposerGate,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    collapseLongMessages: Boolean = true,
    readOnly: Boolean = false,
) {
    val isAmoledTheme = isAmoledSurfaceTheme()
    val record = item.record
    val mine = controller.isMessageMine(record)
    val projectedDeleted = item.projected?.deleted == true ||
        MessageProjector.isDeleted(record.messageIdHex, controller.deletedMessageIds)
    val deleted = projectedDeleted
    // A read-only view never grants moderation, so delete-for-everyone is also gated on readOnly.
    val canDeleteForEveryone = canDeleteMessageForEveryone(
        canModerate = !readOnly,
        mine = mine,
        selfIsAdmin = controller.isSelfAdmin,
        targetMessageIdHex = record.messageIdHex,
        targetDeleted = deleted,
    )
    // Deleted takes precedence, so a message is never both deleted and invalidated.
    val invalidated = !deleted && item.projected?.invalidationStatus != null
    val resolvedBubbleTheme = BubbleTheme.resolve(appState.themeMode, isSystemInDarkTheme())
    val bubbleSide = if (mine) BubbleSide.Mine else BubbleSide.Other
    val customBubbleArgb = appState.effectiveBubbleColorArgb(
        theme = resolvedBubbleTheme,
        side = bubbleSide,
        groupIdHex = controller.group.groupIdHex,
    )
    val colors = MaterialTheme.colorScheme
    // A custom bubble color applies only to live messages. Deleted and invalidated bubbles keep
    // the palette colors.
    val hasCustomBubbleColor = customBubbleArgb != null && !deleted && !invalidated
    // toArgb() returns a signed Int, so opaque colors are negative. Widening to Long and masking
    // with 0xFFFFFFFFL keeps the unsigned 32-bit value. For example, opaque white is -1 as an Int
    // and becomes 4294967295 (0xFFFFFFFF) here instead of -1L.
    val presentationPalette = BubblePresentationTokens(
        errorContainerArgb = colors.errorContainer.toArgb().toLong() and 0xFFFFFFFFL,
        onErrorContainerArgb = colors.onErrorContainer.toArgb().toLong() and 0xFFFFFFFFL,
        surfaceVariantArgb = colors.surfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
        onSurfaceVariantArgb = colors.onSurfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
        primaryContainerArgb = colors.primaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
        onPrimaryContainerArgb = colors.onPrimaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
        primaryArgb = colors.primary.toArgb().toLong() and 0xFFFFFFFFL,
    )
    val presentation = resolveBubblePresentationArgb(
        invalidated = invalidated,
        projectedDeleted = deleted,
        amoledSurface = isAmoledTheme,
        isMine = mine,
        customBubbleColorArgb = customBubbleArgb,
        palette = presentationPalette,
    )
    val bubbleContentColor = colorFromArgb(presentation.contentArgb)
    val myAccountHex = appState.activeAccount?.accountIdHex
    // Own, deleted and invalidated messages never show the mention highlight. The scan over the
    // content tokens is cached until the tokens or the active account change.
    val isMentionedSelf = if (mine || deleted || invalidated) {
        false
    } else {
        remember(record.contentTokens, myAccountHex) {
            documentMentionsAccount(record.contentTokens, myAccountHex) { bech32 ->
                appState.accountIdHexForMention(bech32)
            }
        }
    }
    val mentionedYouLabel = stringResource(R.string.mentioned_you)
    val scope = rememberCoroutineScope()
    val messageIdHex = record.messageIdHex
    // Keyed on messageIdHex, so this and the other per-message states below reset when this slot
    // starts showing a different message.
    val longPressWindowPosition = remember(messageIdHex) { mutableStateOf<Offset?>(null) }
    val longPressWindowY = remember { mutableStateOf<Float?>(null) }
    val rowBoundsLeftPx = remember { mutableStateOf(0f) }
    val rowBoundsTopPx = remember { mutableStateOf(0f) }
    val swipeDrag = remember(messageIdHex) { mutableStateOf(0f) }
    val animatedSwipeOffset = animateFloatAsState(swipeDrag.value, label = "replySwipeOffset")
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // These thresholds are converted at the current density. At density 2.0, the reply threshold
    // is 128 px and the swipe is capped at 144 px.
    val replyThresholdPx = with(density) { 64.dp.toPx() }
    val maxSwipePx = with(density) { 72.dp.toPx() }
    val messageTextCopy = rememberMessageTextCopy()
    val textSelectionState = rememberSelectionState()
    val selectableTextLayouts = remember(messageIdHex) { mutableStateMapOf<Any, SelectableTextLayout>() }
    val textSelectionSeeded = remember(messageIdHex) { mutableStateOf(false) }
    // A fresh identity object per message id. It keys the full plain-text layout in
    // selectableTextLayouts and cannot collide with other keys.
    val fullSelectablePlainTextKey = remember(messageIdHex) { Any() }
    val fullSelectablePlainTextLayoutTracker = remember(messageIdHex) {
        SelectableTextLayoutTracker()
    }
    val exitTextSelection = remember(onTextSelectionModeChange) {
        { onTextSelectionModeChange(false) }
    }
    val textSelectionClipboard = rememberExitOnCopyClipboard(exitTextSelection)
    // Keyed on textSelectionMode so the lambda sees the current mode. Outside selection mode, or
    // with a null layout or coordinates, reports remove the entry instead of storing it.
    val registerSelectableTextLayout: (Any, TextLayoutResult?, LayoutCoordinates?) -> Unit =
        remember(messageIdHex, textSelectionMode) {
            { key, layout, coordinates ->
                if (!textSelectionMode || layout == null || coordinates == null) {
                    selectableTextLayouts.remove(key)
                } else {
                    selectableTextLayouts[key] = SelectableTextLayout(key, layout, coordinates)
                }
            }
        }
    val textSelectionLayoutsSnapshot = selectableTextLayouts.values.toList()
    val seedPosition = longPressWindowPosition.value
    // Once layouts are reported, seed the selection at the long-press position, one frame later.
    LaunchedEffect(textSelectionMode, textSelectionLayoutsSnapshot, seedPosition) {
        // Once seeded, later layout reports must not replace a selection the user may already have
        // adjusted. An empty map means no text has reported a layout yet, so there is nothing to
        // hit-test.
        if (!textSelectionMode || textSelectionSeeded.value || textSelectionLayoutsSnapshot.isEmpty()) {
            return@LaunchedEffect
        }
        // Waits one frame so the reported layouts and coordinates have settled before hit-testing.
        // That is why the live map and the current long-press position are read below rather than
        // the snapshot.
        withFrameNanos {}
        val selection = textSelectionSeedRange(
            selectableTextLayouts.values,
            longPressWindowPosition.value,
        )
        // The seeded flag is set only on success, so a null range is retried whenever the layouts
        // or the long-press position change again.
        if (selection != null) {
            textSelectionState.select(selection)
            textSelectionSeeded.value = true
        }
    }
    // Leaving selection mode drops every registered layout and clears the seed flag, so the next
    // entry seeds again from a fresh long press. It also clears the reported bounds.
    LaunchedEffect(textSelectionMode) {
        if (!textSelectionMode) {
            selectableTextLayouts.clear()
            textSelectionSeeded.value = false
            onTextSelectionBoundsChange(null)
        }
    }
    // The position callback is attached only in selection mode, so no layouts are tracked while
    // selection is off.
    val fullSelectablePlainTextModifier = if (textSelectionMode) {
        val onLayout = remember(
            fullSelectablePlainTextLayoutTracker,
            textSelectionMode,
            selectableTextLayouts,
            fullSelectablePlainTextKey,
        ) {
            { coordinates: LayoutCoordinates ->
                fullSelectablePlainTextLayoutTracker.setCoordinates(coordinates)
                reportPlainTextLayoutIfReady(
                    textSelectionMode,
                    fullSelectablePlainTextLayoutTracker,
                    selectableTextLayouts,
                    fullSelectablePlainTextKey,
                )
            }
        }
        Modifier.onGloballyPositioned(onLayout)
    } else {
        Modifier
    }
    val textSelectionBoundsModifier = if (textSelectionMode) {
        // Bounds are reported in window coordinates, so the caller can compare them with other
        // window-space positions.
        val onLayout = remember(onTextSelectionBoundsChange) {
            { coordinates: LayoutCoordinates ->
                onTextSelectionBoundsChange(coordinates.boundsInWindow())
            }
        }
        Modifier.onGloballyPositioned(onLayout)
    } else {
        Modifier
    }
    val deletedPlaceholder = stringResource(R.string.message_deleted)
    val messageActionsTitle = stringResource(R.string.message_actions)
    val invalidatedBodyText = stringResource(R.string.message_invalidated)
    val stagedEdit = controller.editsByTarget[record.messageIdHex]
    val bodyText = remember(
        item,
        deleted,
        invalidated,
        messageTextCopy,
        deletedPlaceholder,
        invalidatedBodyText,
        stagedEdit,
    ) {
        // The order matters: deletion hides everything, invalidation hides any edit, and a staged
        // edit replaces the text only for kind 9 records.
        when {
            deleted -> deletedPlaceholder
            invalidated -> invalidatedBodyText
            stagedEdit != null && record.kind == 9uL -> stagedEdit.latestText
            item.projected != null -> TimelineProjector.displayBody(
                item.projected,
                messageTextCopy.copy(messageDeleted = deletedPlaceholder),
            )
            else -> MessageProjector.displayBody(record, messageTextCopy)
        }
    }
    // Deleted and invalidated messages have nothing to forward. A staged edit's text is passed on
    // only for kind 9 records.
    val forwardableBodyText = remember(record, stagedEdit, deleted, invalidated) {
        if (deleted || invalidated) {
            null
        } else {
            val body = stagedEdit?.let { edit ->
                edit.latestText.takeIf { record.kind == 9uL }
            }
            MessageProjector.forwardableText(record, body)
        }
    }
    val showTranscriptAvatar = GroupProjector.shouldShowTranscriptSenderAvatar(
        groupMemberCount = controller.members.size,
        mine = mine,
    )
    messageBubbleTimestampColor(invalidated, mine, deleted)
    val emojiPickerOpen = remember(messageIdHex) { mutableStateOf(false) }
    val expandedFullView = remember(messageIdHex) { mutableStateOf(false) }
    val infoSheetOpen = remember(messageIdHex) { mutableStateOf(false) }
    val forwardSheetOpen = remember(messageIdHex) { mutableStateOf(false) }
    val editHistoryOpen = remember(messageIdHex) { mutableStateOf(false) }
    val reactionSheetOpen = remember(messageIdHex) { mutableStateOf(false) }
    val customizeReactionsOpen = remember(messageIdHex) { mutableStateOf(false) }
    val restoreReactionPickerExpanded = remember(messageIdHex) { mutableStateOf(false) }
    val moderatorDeleteConfirmationOpen = remember(messageIdHex) { mutableStateOf(false) }
    // When a message becomes deleted while it is shown, its open menus, pickers and text selection
    // are closed.
    LaunchedEffect(deleted) {
        if (deleted) {
            onActionMenuOpenChange(false)
            onTextSelectionModeChange(false)
            emojiPickerOpen.value = false
            reactionSheetOpen.value = false
        }
    }
    // If delete-for-everyone permission is lost, for example through a change in admin status, an
    // open confirmation is dismissed.
    LaunchedEffect(canDeleteForEveryone) {
        if (!canDeleteForEveryone) {
            moderatorDeleteConfirmationOpen.value = false
        }
    }
    // Entering batch selection closes this message's menus, sheets, text selection and delete
    // confirmation.
    LaunchedEffect(selectionMode) {
        if (selectionMode) {
            onActionMenuOpenChange(false)
            onTextSelectionModeChange(false)
            forwardSheetOpen.value = false
            infoSheetOpen.value = false
            moderatorDeleteConfirmationOpen.value = false
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        MessageBubbleContent(
            showTranscriptAvatar,
            deleted,
            readOnly,
            selectionMode,
            textSelectionMode,
            record,
            replyThresholdPx,
            maxSwipePx,
            swipeDrag,
            controller,
            onActionMenuOpenChange,
            longPressWindowPosition,
            haptics,
            messageActionsTitle,
            mine,
            selected,
            batchSelectable,
            onToggleSelection,
            rowBoundsLeftPx,
            rowBoundsTopPx,
            longPressWindowY,
            appState,
            item,
            messageTextCopy,
            invalidated,
            stagedEdit,
            bodyText,
            bubbleContentColor,
            colors,
            onTextSelectionModeChange,
            collapseLongMessages,
            animatedSwipeOffset,
            textSelectionBoundsModifier,
            presentation,
            highlighted,
            isMentionedSelf,
            mentionedYouLabel,
            isActionMenuOpen,
            forwardableBodyText,
            canDeleteForEveryone,
            quickReactionEmojis,
            onReactionEmojiPicked,
            emojiPickerOpen,
            forwardSheetOpen,
            selectableTextLayouts,
            textSelectionSeeded,
            clipboard,
            infoSheetOpen,
            moderatorDeleteConfirmationOpen,
            composerGate,
            expandedFullView,
            restoreReactionPickerExpanded,
            customizeReactionsOpen,
            onQuickReactionsSave,
            onQuickReactionsReset,
            editHistoryOpen,
            reactionSheetOpen,
            density,
            fullSelectablePlainTextModifier,
            fullSelectablePlainTextLayoutTracker,
            fullSelectablePlainTextKey,
            hasCustomBubbleColor,
            registerSelectableTextLayout,
            textSelectionClipboard,
            textSelectionState,
            onReplyPreviewClick,
            inviteMutationInFlight,
            onJoinInvite,
            onDeclineInvite,
            mentionCandidates,
            mentionPickerEnabled,
            composerTextState,
        )
    }
}
