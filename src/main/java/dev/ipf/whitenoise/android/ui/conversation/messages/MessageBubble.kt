package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.core.ReplySwipe
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.BubbleSide
import dev.ipf.whitenoise.android.state.BubbleTheme
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.state.ReactionParticipant
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone
import dev.ipf.whitenoise.android.ui.MarkdownMessageBody
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.InvitePreviewActionBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiPickerSheet
import dev.ipf.whitenoise.android.ui.conversation.composer.RemovedMemberComposerNotice
import dev.ipf.whitenoise.android.ui.conversation.media.MediaFileBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaImageBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaPendingPlaceholder
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVideoBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVisualGridBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVoiceBubble
import dev.ipf.whitenoise.android.ui.conversation.reactions.CustomizeReactionsDialog
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionDetailsSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionSummaryChip
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.isOwnReplySender
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.conversation.share.ContactMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.LocationMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.UserMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.formatCoordinate
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import dev.ipf.whitenoise.android.ui.theme.amoledDirectionalAccentColor
import dev.ipf.whitenoise.android.ui.theme.isAmoledSurfaceTheme
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Line cap of 18 under a private name; the collapse code below reads MessageCollapsedMaxLines,
 * which holds the same value.
 */
private const val MESSAGE_COLLAPSE_LINE_LIMIT = 18

/**
 * Chooses the bubble outline. A highlighted bubble always gets a 2 dp tertiary border, an
 * invalidated one gets none, and otherwise the directional accent for the side is used when
 * amoledDirectionalAccentColor returns one, else no border.
 */
@Composable
fun messageBubbleBorder(highlighted: Boolean, mine: Boolean, invalidated: Boolean = false): BorderStroke? {
    // A null accent means no side-specific outline applies, which leaves a bubble that is neither
    // highlighted nor accented without a border.
    val directionalAccent = amoledDirectionalAccentColor(mine)
    // Order matters: highlight is checked before invalidation, and invalidation before the accent.
    // Example: an invalidated own message with an accent available still gets no border, unless it
    // is also highlighted, in which case the tertiary border wins.
    return when {
        highlighted -> BorderStroke(2.dp, MaterialTheme.colorScheme.tertiary)
        invalidated -> null
        directionalAccent != null -> BorderStroke(2.dp, directionalAccent)
        else -> null
    }
}

/**
 * Picks the footer and icon tint color. Invalidation is checked first, then the directional
 * accent, then the user's own live message; deleted own messages fall through to the same
 * onSurfaceVariant as received ones.
 */
@Composable
fun messageBubbleTimestampColor(invalidated: Boolean, mine: Boolean, deleted: Boolean): Color {
    val colorScheme = MaterialTheme.colorScheme
    val directionalAccent = amoledDirectionalAccentColor(mine)
    // Example: a received, live message with no accent gets onSurfaceVariant; the same message
    // sent by the user gets onPrimaryContainer; if it is also deleted it goes back to
    // onSurfaceVariant.
    return when {
        invalidated -> colorScheme.onErrorContainer
        directionalAccent != null -> directionalAccent
        mine && !deleted -> colorScheme.onPrimaryContainer
        else -> colorScheme.onSurfaceVariant
    }
}

/**
 * Draws the 18 dp rounded bubble surface from a resolved BubblePresentation, turning its stored
 * ARGB values back into colors, and lays the caller's content in a padded column with 6 dp gaps.
 * modifier places and sizes the surface from outside; contentModifier sits between the mention
 * rail and the padding, so anything it measures includes the 14 by 10 dp insets.
 */
@Composable
fun MessageBubbleFrame(
    presentation: BubblePresentation,
    highlighted: Boolean,
    mine: Boolean,
    invalidated: Boolean,
    mentionedSelf: Boolean,
    mentionedYouLabel: String,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A mention of the current user gets a spoken label and a thin accent rail on the bubble's leading edge.
    val mentionModifier = if (mentionedSelf) {
        Modifier
            .semantics { contentDescription = mentionedYouLabel }
            .drawBehind {
                // The rail is 3 dp wide, inset 4 dp from the top and leading edges, and spans the
                // column's height minus 4 dp at each end, never less than its own width. Example
                // at density 1: a 40 px column gives a 32 px rail; a 6 px column would give -2, so
                // the rail is held at 3 px.
                val w = 3.dp.toPx()
                val offsetPx = 4.dp.toPx()
                // A corner radius of half the width rounds both ends of the rail into semicircles.
                drawRoundRect(
                    color = presentation.mentionAccentArgb.colorFromArgb(),
                    topLeft = Offset(offsetPx, offsetPx),
                    size = Size(w, (size.height - offsetPx * 2).coerceAtLeast(w)),
                    cornerRadius = CornerRadius(w / 2f, w / 2f),
                )
            }
    } else {
        Modifier
    }

    // Own bubbles get 1 dp of tonal elevation and received ones none; shadow elevation is always
    // zero. The border comes from messageBubbleBorder, so highlight and accent rules are shared
    // with other callers of that function.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = presentation.backgroundArgb.colorFromArgb(),
        contentColor = presentation.contentArgb.colorFromArgb(),
        tonalElevation = if (mine) 1.dp else 0.dp,
        shadowElevation = 0.dp,
        border = messageBubbleBorder(
            highlighted = highlighted,
            mine = mine,
            invalidated = invalidated,
        ),
    ) {
        // Children start-align whatever the side, so content that must sit at the trailing edge
        // aligns itself, as the failure buttons in MessageBubbleBody do.
        Column(
            modifier = mentionModifier
                .then(contentModifier)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Returns the media references for one message: the controller's per-message list when it exists,
 * otherwise every imeta tag parsed from the message tags.
 */
@Composable
fun rememberMessageMediaReferences(
    tags: List<MessageTagFfi>,
    messageIdHex: String,
    perMessageMediaReferences: List<MediaAttachmentReferenceFfi>?,
): List<MediaAttachmentReferenceFfi> {
    return remember(tags, messageIdHex, perMessageMediaReferences) {
        // Only a null list triggers parsing; an empty list from the controller is returned as is,
        // meaning no media. The result is recomputed only when tags, id or the controller's list
        // change by equality.
        perMessageMediaReferences ?: MediaReferenceParser.parseAllImetaTags(tags)
    }
}

/**
 * Entry point for one timeline row. It computes every per-message input and passes them
 * positionally to MessageBubbleContent, whose parameter list must stay in the same order, because
 * several neighbours share a type (Boolean, MutableState, lambdas) and a swap would still compile.
 * Overlay flags and gesture state are remembered with messageIdHex as key, so when a row shows a
 * different message every sheet starts closed and the swipe offset starts at zero.
 */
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
    // Either source alone marks the message deleted: the projected item's flag, or the message id
    // being listed in the controller's deleted ids.
    val deleted = item.projected?.deleted == true ||
        MessageProjector.isDeleted(record.messageIdHex, controller.deletedMessageIds)
    // Read-only rows can never moderate; the rest of the rule, which covers admin status,
    // ownership and deletion, is decided by canDeleteMessageForEveryone.
    val canDeleteForEveryone = canDeleteMessageForEveryone(
        canModerate = !readOnly,
        mine = mine,
        selfIsAdmin = controller.isSelfAdmin,
        targetMessageIdHex = record.messageIdHex,
        targetDeleted = deleted,
    )
    // Deletion takes precedence: a deleted message is never treated as invalidated, so it gets the
    // deletion placeholder and deleted styling rather than the invalidation notice.
    val invalidated = !deleted && item.projected?.invalidationStatus != null
    // Bubble colors follow the app's theme mode, resolved against the system dark flag, so a
    // custom color can differ between light and dark.
    val resolvedBubbleTheme = BubbleTheme.resolve(appState.themeMode, isSystemInDarkTheme())
    val bubbleSide = if (mine) BubbleSide.Mine else BubbleSide.Other
    // A custom bubble color may exist per theme, per side and per group; null means the theme's
    // own colors apply.
    val customBubbleArgb = appState.effectiveBubbleColorArgb(
        theme = resolvedBubbleTheme,
        side = bubbleSide,
        groupIdHex = controller.group.groupIdHex,
    )
    val colors = MaterialTheme.colorScheme
    // A custom color counts as active only on live messages. The same flag later drops the primary
    // accent from mention avatars and switches the sender label and reply preview to the bubble's
    // content color.
    val hasCustomBubbleColor = customBubbleArgb != null && !deleted && !invalidated
    // Each scheme color becomes an unsigned 32-bit ARGB Long. toArgb returns a signed Int, and
    // masking after widening stops the alpha byte from sign-extending. Example: opaque white is
    // Int -1 and becomes 4294967295 rather than -1.
    val presentationPalette = BubblePresentationTokens(
        errorContainerArgb = colors.errorContainer.toArgb().toLong() and 0xFFFFFFFFL,
        onErrorContainerArgb = colors.onErrorContainer.toArgb().toLong() and 0xFFFFFFFFL,
        surfaceVariantArgb = colors.surfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
        onSurfaceVariantArgb = colors.onSurfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
        primaryContainerArgb = colors.primaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
        onPrimaryContainerArgb = colors.onPrimaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
        primaryArgb = colors.primary.toArgb().toLong() and 0xFFFFFFFFL,
    )
    // The resulting presentation supplies the background, content and mention accent ARGB values
    // that MessageBubbleFrame draws with, and its content color is reused for text inside the
    // bubble.
    val presentation = resolveBubblePresentationArgb(
        invalidated = invalidated,
        projectedDeleted = deleted,
        amoledSurface = isAmoledTheme,
        isMine = mine,
        customBubbleColorArgb = customBubbleArgb,
        palette = presentationPalette,
    )
    val bubbleContentColor = presentation.contentArgb.colorFromArgb()
    val myAccountHex = appState.activeAccount?.accountIdHex
    // Only live messages from others can mention the user. The scan over the markdown tokens is
    // remembered per token list and active account, so it reruns when the account changes; bech32
    // mentions are mapped to account hex ids through the app state.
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
    // Window-space point of the latest long press on this row. Null means the menu was opened
    // without a press point: from accessibility, the sender label or a media long press.
    val longPressWindowPosition = remember(messageIdHex) { mutableStateOf<Offset?>(null) }
    // Y of that press, handed to the action menu; cleared together with the position whenever the
    // menu opens without a press point.
    val longPressWindowY = remember { mutableStateOf<Float?>(null) }
    // Row origin in window coordinates, rewritten on every placement by the Row below and added to
    // local press positions to turn them into window coordinates.
    val rowBoundsLeftPx = remember { mutableStateOf(0f) }
    val rowBoundsTopPx = remember { mutableStateOf(0f) }
    // Raw horizontal swipe distance in pixels, from 0 up to the swipe cap; it drives the reply
    // threshold check.
    val swipeDrag = remember(messageIdHex) { mutableStateOf(0f) }
    // Smoothed copy of the swipe distance that only moves the bubble, so the reset to 0 on release
    // slides back instead of jumping.
    val animatedSwipeOffset = animateFloatAsState(swipeDrag.value, label = "replySwipeOffset")
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // A reply fires when a drag ends at or beyond 64 dp, and the drag is capped at 72 dp, so the
    // bubble can travel 8 dp past the trigger. Example at density 2.5: threshold 160 px, cap 180
    // px.
    val replyThresholdPx = with(density) { 64.dp.toPx() }
    val maxSwipePx = with(density) { 72.dp.toPx() }
    val messageTextCopy = rememberMessageTextCopy()
    val textSelectionState = rememberSelectionState()
    // Registered text layouts for selection, keyed by an identity object per text source; entries
    // exist only while text selection mode is on.
    val selectableTextLayouts = remember(messageIdHex) { mutableStateMapOf<Any, SelectableTextLayout>() }
    // True once the current selection session has placed its initial selection; it stops later
    // layout reports from moving the user's selection.
    val textSelectionSeeded = remember(messageIdHex) { mutableStateOf(false) }
    // A fresh object per message that serves as the map key for the full plain-text body, so each
    // new report replaces that body's entry instead of adding another.
    val fullSelectablePlainTextKey = remember(messageIdHex) { Any() }
    // Collects the plain-text body's layout result and its coordinates, which arrive from separate
    // callbacks, until both are present.
    val fullSelectablePlainTextLayoutTracker = remember(messageIdHex) {
        SelectableTextLayoutTracker()
    }
    // Remembered per callback so the clipboard below is not rebuilt on every recomposition.
    val exitTextSelection = remember(onTextSelectionModeChange) {
        { onTextSelectionModeChange(false) }
    }
    // The clipboard given to the selection container is built from exitTextSelection.
    val textSelectionClipboard = rememberExitOnCopyClipboard(exitTextSelection)
    // With text selection on, a report that has both a layout and coordinates stores or replaces
    // the entry for its key. Any other report, including every report made outside selection mode,
    // removes the key, so a stale layout cannot seed a selection. The lambda is re-created when
    // the mode changes so it always sees the current mode.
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
    // Copying the values into a list gives the effect below a key that changes whenever a layout
    // is added, replaced or removed.
    val textSelectionLayoutsSnapshot = selectableTextLayouts.values.toList()
    val seedPosition = longPressWindowPosition.value
    // Once layouts are reported, seed the selection at the long-press position, one frame later.
    LaunchedEffect(textSelectionMode, textSelectionLayoutsSnapshot, seedPosition) {
        // Seeding happens at most once per session: nothing runs outside selection mode, after a
        // seed, or before any layout is registered.
        if (!textSelectionMode || textSelectionSeeded.value || textSelectionLayoutsSnapshot.isEmpty()) {
            return@LaunchedEffect
        }
        withFrameNanos {}
        // After the frame the live map, not the snapshot, is searched, so layouts registered
        // during that frame count, together with the current press position; a null position is
        // passed through unchanged.
        val selection = textSelectionSeedRange(
            selectableTextLayouts.values,
            longPressWindowPosition.value,
        )
        // When no range is found, the flag stays false and the effect retries on the next change
        // of layouts or press position.
        if (selection != null) {
            textSelectionState.select(selection)
            textSelectionSeeded.value = true
        }
    }
    // Leaving selection mode clears every registered layout, re-arms seeding and reports that
    // there are no selection bounds. It also runs on first composition when the mode starts off,
    // reporting null once.
    LaunchedEffect(textSelectionMode) {
        if (!textSelectionMode) {
            selectableTextLayouts.clear()
            textSelectionSeeded.value = false
            onTextSelectionBoundsChange(null)
        }
    }
    // In selection mode the plain body's coordinates are stored in the tracker on each placement.
    // When the tracker also holds a layout, the pair is registered under the body's key, so
    // whichever of the layout and position callbacks arrives second completes the registration.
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
    // While selecting, the window bounds of the element this modifier is attached to are reported
    // on each placement; outside selection it adds nothing, and the effect above has already
    // reported null.
    val textSelectionBoundsModifier = if (textSelectionMode) {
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
    // Locally staged edit for this message, looked up by message id; its latest text replaces the
    // body only for records of kind 9.
    val stagedEdit = controller.editsByTarget[record.messageIdHex]
    // Shown text by priority: deletion placeholder, invalidation notice, latest staged edit for
    // kind 9, the projected item's body, then the record's own display body. The projected path
    // gets a copy of the text bundle whose deleted-message string is the localized placeholder.
    val bodyText = remember(
        item,
        deleted,
        invalidated,
        messageTextCopy,
        deletedPlaceholder,
        invalidatedBodyText,
        stagedEdit,
    ) {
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
    // Nothing can be forwarded from a deleted or invalidated message. For kind 9 the latest edit
    // text is passed as the body; for other kinds null is passed and forwardableText works from
    // the record alone.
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
    // Whether a sender avatar column is shown depends on the group's member count and whether the
    // message is the user's.
    val showTranscriptAvatar = GroupProjector.shouldShowTranscriptSenderAvatar(
        groupMemberCount = controller.members.size,
        mine = mine,
    )
    messageBubbleTimestampColor(invalidated, mine, deleted)
    // Open flags for each overlay, all reset when the row shows a different message id.
    // MessageBubbleContent shows each overlay while its flag is true.
    val emojiPickerOpen = remember(messageIdHex) { mutableStateOf(false) }
    val expandedFullView = remember(messageIdHex) { mutableStateOf(false) }
    val infoSheetOpen = remember(messageIdHex) { mutableStateOf(false) }
    val forwardSheetOpen = remember(messageIdHex) { mutableStateOf(false) }
    val editHistoryOpen = remember(messageIdHex) { mutableStateOf(false) }
    val reactionSheetOpen = remember(messageIdHex) { mutableStateOf(false) }
    val customizeReactionsOpen = remember(messageIdHex) { mutableStateOf(false) }
    val restoreReactionPickerExpanded = remember(messageIdHex) { mutableStateOf(false) }
    val moderatorDeleteConfirmationOpen = remember(messageIdHex) { mutableStateOf(false) }
    // When the message becomes deleted, the action menu and text selection end and the emoji
    // picker and reaction sheet close. The info, forward and edit-history flags are not changed
    // here.
    LaunchedEffect(deleted) {
        if (deleted) {
            onActionMenuOpenChange(false)
            onTextSelectionModeChange(false)
            emojiPickerOpen.value = false
            reactionSheetOpen.value = false
        }
    }
    // If the permission to delete for everyone goes away, an open confirmation closes;
    // onDeleteForEveryoneConfirmed checks the flag again as well.
    LaunchedEffect(canDeleteForEveryone) {
        if (!canDeleteForEveryone) {
            moderatorDeleteConfirmationOpen.value = false
        }
    }
    // Entering batch selection closes the action menu, text selection, forward and info sheets and
    // the delete confirmation for this message.
    LaunchedEffect(selectionMode) {
        if (selectionMode) {
            onActionMenuOpenChange(false)
            onTextSelectionModeChange(false)
            forwardSheetOpen.value = false
            infoSheetOpen.value = false
            moderatorDeleteConfirmationOpen.value = false
        }
    }

    // Full-width box whose constraints give MessageBubbleContent the available width for its 95 %
    // cap and whose scope lets the selection overlay match the row's size.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Arguments are positional and follow MessageBubbleContent's parameter order exactly. Note
        // which ones are renamed: bodyText arrives as displayedBody, stagedEdit as editState, and
        // the full plain-text modifier, tracker and key as the plain-text selection inputs. The
        // final argument is this box's scope.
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
            this,
        )
    }
}

/**
 * Thin accessors over MutableState holders. Writes made through them from gesture callbacks are
 * snapshot writes, so any composable that read the same state recomposes.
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

/**
 * Reads the current animated swipe offset; callers read it inside offset lambdas so the read
 * happens at layout time.
 */
private fun getAnimatedSwipeOffset(state: State<Float>): Float = state.value

private fun getTextSelectionSeeded(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setTextSelectionSeeded(
    delegate: MutableState<Boolean>,
    value: Boolean,
) {
    delegate.value = value
}

/**
 * Registers the plain-text body for selection only when selection mode is on and the tracker holds
 * both a layout and coordinates; otherwise it returns without touching the map. The same key is
 * used every time, so repeated calls replace the entry.
 */
private fun reportPlainTextLayoutIfReady(
    textSelectionMode: Boolean,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    plainTextLayoutKey: Any,
) {
    if (!textSelectionMode) return
    // A missing layout or missing coordinates means the other callback has not run yet; it will
    // call this again once it has.
    val textLayout = plainTextLayoutTracker.layoutResult ?: return
    val coords = plainTextLayoutTracker.coordinates ?: return
    selectableTextLayouts[plainTextLayoutKey] =
        SelectableTextLayout(
            source = plainTextLayoutKey,
            layoutResult = textLayout,
            coordinates = coords,
        )
}

/**
 * Accessors for the overlay flags; setting one to true shows its sheet or dialog on the next
 * recomposition of MessageBubbleContent.
 */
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
    // In read-only mode no reply target is set and the menu is left open. A reply ends any edit,
    // so the composer is never replying and editing at once.
    if (readOnly) return
    controller.replyingTo = record
    controller.editingMessageId = null
    onActionMenuOpenChange(false)
}

/**
 * Closes the menu before raising the info sheet flag, so the two are never requested at once.
 */
private fun openInfoSheet(
    onActionMenuOpenChange: (Boolean) -> Unit,
    infoSheetOpen: MutableState<Boolean>,
) {
    onActionMenuOpenChange(false)
    setInfoSheetOpen(infoSheetOpen, true)
}

/**
 * Deletes for everyone without checking permission or confirmation. Callers must have checked
 * canDeleteForEveryone and, for a moderator delete, obtained confirmation. The deletion runs as an
 * app-state mutation.
 */
private fun launchConfirmedDeleteForEveryone(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    appState.launchMutation {
        controller.deleteMessage(record)
    }
}

/**
 * Reports the chosen emoji to the parent and then toggles that reaction through a mutation.
 * Deleted and read-only messages ignore the request entirely, so the parent is not notified
 * either.
 */
private fun reactWithEmoji(
    deleted: Boolean,
    readOnly: Boolean,
    onReactionEmojiPicked: (String) -> Unit,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    if (deleted || readOnly) return
    onReactionEmojiPicked(emoji)
    appState.launchMutation {
        controller.toggleReaction(emoji, record)
    }
}

/**
 * Copies the displayed body, which for a deleted or invalidated message is the placeholder text,
 * shows a copied notice and closes the menu.
 */
private fun copyMessageText(
    clipboard: ClipboardManager,
    displayedBody: String,
    appState: WhiteNoiseAppState,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    clipboard.setText(AnnotatedString(displayedBody))
    appState.present(R.string.copied)
    onActionMenuOpenChange(false)
}

/**
 * Clears the old layouts and re-arms seeding before switching the mode on, so the seeding effect
 * waits for layouts from the new session.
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

/**
 * Without forwardable text nothing happens and the menu stays open.
 */
private fun beginForward(
    forwardBody: String?,
    onActionMenuOpenChange: (Boolean) -> Unit,
    forwardSheetOpen: MutableState<Boolean>,
) {
    forwardBody ?: return
    onActionMenuOpenChange(false)
    setForwardSheetOpen(forwardSheetOpen, true)
}

/**
 * Entry point for delete for everyone. When requiresModeratorDeleteConfirmation holds (another
 * member's message, self is admin), only the dialog flag is raised and
 * onDeleteForEveryoneConfirmed finishes the job; in every other permitted case the delete launches
 * at once.
 */
private fun requestDeleteForEveryone(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    if (!canDeleteForEveryone) return
    if (requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin)) {
        setModeratorDeleteConfirmationOpen(moderatorDeleteConfirmationOpen, true)
    } else {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

// Message content block: shared location, contact and user bubbles, then visual, audio,
// file and pending media, and the pending placeholder.
@Composable
private fun ColumnScope.MessageAttachmentContent(
    sharedLocation: SharedLocation?,
    sharedContact: SharedContact?,
    sharedUser: SharedUser?,
    appState: WhiteNoiseAppState,
    mediaDeleted: Boolean,
    mediaInvalidated: Boolean,
    visualAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    item: TimelineMessage,
    controller: ConversationController,
    mine: Boolean,
    onMediaLongPress: () -> Unit,
    audioAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    fileAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    anyConfirmedMedia: Boolean,
    pendingAudio: List<IndexedValue<PendingAttachment>>,
    pendingVisualRefs: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    showPendingPlaceholder: Boolean,
    record: AppMessageRecordFfi,
    bubbleMediaFooter: Boolean,
) {
    // Shared location bubble.
    if (sharedLocation != null) {
        // The context is captured during composition because the click lambda runs outside
        // composition and needs it to start the maps activity.
        val shareContext = LocalContext.current
        LocationMessageBubble(
            location = sharedLocation,
            onViewInMaps = { openLocationInMaps(shareContext, sharedLocation) },
        )
    }

    // Shared contact card.
    if (sharedContact != null) {
        ContactMessageBubble(contact = sharedContact)
    }

    // Shared user row.
    if (sharedUser != null) {
        UserMessageBubble(
            user = sharedUser,
            onOpenProfile = { presentSharedUserProfile(appState, sharedUser) },
        )
    }

    // Confirmed visual media: a single item renders alone, two or more render as a grid. Each item
    // keeps its index in the full reference list, so images and videos merged by index still
    // identify their attachment.
    if (!mediaDeleted && !mediaInvalidated && visualAttachments.isNotEmpty()) {
        if (visualAttachments.size == 1) {
            val indexed = visualAttachments.first()
            Box(contentAlignment = Alignment.TopStart) {
                if (MediaReferenceParser.isVideoMedia(indexed.value)) {
                    MediaVideoBubble(
                        messageId = record.messageIdHex,
                        mediaIndex = indexed.index,
                        attachment = indexed.value,
                        controller = controller,
                        appState = appState,
                        mine = mine,
                        onLongPress = onMediaLongPress,
                    )
                } else {
                    MediaImageBubble(
                        message = item,
                        attachment = indexed.value,
                        mediaIndex = indexed.index,
                        controller = controller,
                        appState = appState,
                        mine = mine,
                        onMediaLongPress = onMediaLongPress,
                    )
                }
                // The time and status overlay is drawn on the media only for a single visual
                // without a caption; with a caption the footer follows the text instead.
                if (bubbleMediaFooter) {
                    MediaFooterOverlay(
                        footerTime = rememberedClockTime(record.recordedAt),
                        mine = mine,
                        status = item.status,
                    )
                }
            }
        } else {
            MediaVisualGridBubble(
                message = item,
                attachments = visualAttachments,
                controller = controller,
                appState = appState,
                mine = mine,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    // Each audio reference gets its own voice bubble, in reference order.
    if (!mediaDeleted && !mediaInvalidated && audioAttachments.isNotEmpty()) {
        audioAttachments.forEach { indexed ->
            MediaVoiceBubble(
                messageId = record.messageIdHex,
                mediaIndex = indexed.index,
                attachment = indexed.value,
                controller = controller,
                appState = appState,
                mine = mine,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    // File media is any reference not classed as image, audio or video, so a vCard attachment
    // shows here as a file in addition to the contact card above.
    if (!mediaDeleted && !mediaInvalidated && fileAttachments.isNotEmpty()) {
        fileAttachments.forEach { indexed ->
            MediaFileBubble(
                messageId = record.messageIdHex,
                mediaIndex = indexed.index,
                attachment = indexed.value,
                controller = controller,
                appState = appState,
                mine = mine,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    // Pending uploads are shown only until the message has confirmed media.
    if (!mediaDeleted && !mediaInvalidated && !anyConfirmedMedia && pendingAudio.isNotEmpty()) {
        // Each pending audio upload gets a placeholder reference with no versions, an empty URL,
        // algorithm and nonce, size 0 and the local file name and MIME type. It is remembered per
        // message, index and attachment so the voice bubble keeps a stable input while uploading.
        // Pending media is always drawn as the user's own.
        pendingAudio.forEach { (mediaIndex, pendingAttachment) ->
            val audioPlaceholder = remember(record.messageIdHex, mediaIndex, pendingAttachment) {
                MediaAttachmentReferenceFfi(
                    versions = emptyList(),
                    url = "",
                    algorithm = "",
                    nonce = "",
                    filename = pendingAttachment.fileName,
                    mimeType = pendingAttachment.mediaType,
                    scheme = "encrypted-media-v1",
                    sizeBytes = 0L,
                    blurhash = null,
                    dimensions = null,
                    uploadMetadata = null,
                )
            }
            MediaVoiceBubble(
                messageId = record.messageIdHex,
                mediaIndex = mediaIndex,
                attachment = audioPlaceholder,
                controller = controller,
                appState = appState,
                mine = true,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    // Pending visuals are drawn only until confirmed media exists. A failed message turns the
    // single video's upload footer into a retry footer wired to retryMediaUpload, while a single
    // image only hides its upload footer.
    if (!mediaDeleted && !mediaInvalidated && !anyConfirmedMedia && pendingVisualRefs.isNotEmpty()) {
        val uploadFailed = item.status == MessageStatus.Failed
        val retryUpload = { retryMediaUpload(appState, controller, item) }
        if (pendingVisualRefs.size == 1) {
            val indexed = pendingVisualRefs.first()
            Box(contentAlignment = Alignment.TopStart) {
                if (MediaReferenceParser.isVideoMedia(indexed.value)) {
                    MediaVideoBubble(
                        messageId = record.messageIdHex,
                        mediaIndex = indexed.index,
                        attachment = indexed.value,
                        controller = controller,
                        appState = appState,
                        mine = true,
                        onLongPress = onMediaLongPress,
                        showUploadStatusFooter = !uploadFailed,
                        showFailedRetryFooter = uploadFailed,
                        onRetryUpload = if (uploadFailed) retryUpload else null,
                    )
                } else {
                    MediaImageBubble(
                        message = item,
                        attachment = indexed.value,
                        mediaIndex = indexed.index,
                        controller = controller,
                        appState = appState,
                        mine = true,
                        onMediaLongPress = onMediaLongPress,
                        showUploadStatusFooter = !uploadFailed,
                    )
                }
                // For a single pending visual the time and status overlay is always drawn, unlike
                // confirmed media where it depends on the caption.
                MediaFooterOverlay(
                    footerTime = rememberedClockTime(record.recordedAt),
                    mine = true,
                    status = item.status,
                )
            }
        } else {
            MediaVisualGridBubble(
                message = item,
                attachments = pendingVisualRefs,
                controller = controller,
                appState = appState,
                mine = true,
                onMediaLongPress = onMediaLongPress,
                showUploadStatusFooter = !uploadFailed,
            )
        }
    }
    // Shown when the message carries the pending-media tag but has neither confirmed media nor
    // pending audio or visuals, for example a pending attachment of another MIME type. Retry is
    // offered only on the user's own failed message and runs the media block action.
    if (showPendingPlaceholder) {
        val pending = controller.pendingAttachmentsList(record.messageIdHex)
        MediaPendingPlaceholder(
            attachments = pending,
            isFailed = item.status == MessageStatus.Failed,
            onRetry = if (mine && item.status == MessageStatus.Failed) {
                { applyMediaBlockAction(appState, controller, item) }
            } else {
                null
            },
        )
    }

}

/**
 * Line cap for collapsed bodies. Plain text is laid out with one extra line so a body of 18 lines
 * or fewer never collapses; markdown is compared by height against 18 body line heights.
 */
internal const val MessageCollapsedMaxLines = 18

/**
 * Outside text selection, a double tap on the text passes the tap anchor and the message id to the
 * controller's double-tap handler. Inside selection the modifier is returned unchanged; with a
 * null handler the detector is still installed but does nothing.
 */
private fun Modifier.plainBubbleTextGestures(
    textSelectionMode: Boolean,
    record: AppMessageRecordFfi,
    onDoubleTap: ((MessageActionContextState) -> Unit)?,
): Modifier {
    var result = this
    if (!textSelectionMode) {
        result = result.bubbleDoubleTapContextMenu { anchor ->
            onDoubleTap?.invoke(
                MessageActionContextState(
                    anchor = anchor,
                    messageIdHex = record.messageIdHex,
                ),
            )
        }
    }
    return result
}

/**
 * Renders the body as markdown or plain text inside the bubble padding and records the
 * measurements that decide collapsing: markdown sets markdownOverflowsState once its height passes
 * the cap, and plain text stores the layout that proves overflow in bodyFullLayoutState.
 * MessageBubbleBody reads these states on the next recomposition to switch to the collapsed
 * layout, so collapsing always takes one extra pass.
 */
@Composable
private fun MarkdownBodyContent(
    renderMarkdownBody: Boolean,
    collapsible: Boolean,
    maxBodyHeightPx: Float,
    markdownOverflowsState: MutableState<Boolean>,
    collapseMarkdown: Boolean,
    maxBodyHeightDp: Dp,
    plainTextOverflows: Boolean,
    bodyTextToRender: String,
    plainTextSelectionModifier: Modifier,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<SelectableTextLayoutKey, SelectableTextLayout>,
    plainTextLayoutKey: SelectableTextLayoutKey?,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    record: AppMessageRecordFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: (SelectableTextLayoutKey, TextLayoutResult?, LayoutCoordinates?) -> Unit,
    markdownDocument: MarkdownDocumentFfi?,
) {
    if (renderMarkdownBody) {
        // checkNotNull throws when markdown is chosen without a document; the caller chooses
        // markdown only when the document has blocks. Before overflow is known the markdown lays
        // out without a height limit, so the first measurement sees its full height.
        MarkdownContent(
            document = checkNotNull(markdownDocument),
            modifier = Modifier.padding(start = MessageBubbleHorizontalPadding, end = MessageBubbleHorizontalPadding, top = MessageBubbleTextBottomPadding, bottom = MessageBubbleTextBottomPadding)
                .bubbleScopedLongPressGestures()
                .then(if (collapseMarkdown) Modifier.heightIn(max = maxBodyHeightDp).clipToBounds() else Modifier)
                .onSizeChanged { size ->
                    if (collapsible && size.height.toFloat() > maxBodyHeightPx + 0.5f) {
                        // The half-pixel slack keeps a body exactly at the cap from counting as
                        // overflowing. Example: with a 432 px cap, a 433 px body overflows and a
                        // 432 px one does not. The flag only goes from false to true here; it
                        // resets when its remember keys change.
                        markdownOverflowsState.value = true
                    }
                },
        )
        // The fade is drawn only over clipped markdown, marking where the cut is.
        if (collapseMarkdown) {
            ProgressiveFade()
        }
    } else {
        val plainTextStyle = MaterialTheme.typography.bodyLarge
        // The trailing padding differs from the leading one to leave room for the collapse
        // indicator at the end of the text.
        Box(
            modifier = Modifier.padding(
                    start = MessageBubbleHorizontalPadding,
                    end = MessageCollapseIndicatorTrailingPadding,
                    top = MessageBubbleTextBottomPadding,
                    bottom = MessageBubbleTextBottomPadding,
                )
                .then(plainTextSelectionModifier)
                // Measured against the collapse height, a body over the line cap overflows.
                .then(if (collapsible) Modifier.heightIn(max = maxBodyHeightDp) else Modifier)
                .then(
                    if (plainTextOverflows) {
                        Modifier.heightIn(max = maxBodyHeightDp).clipToBounds()
                    } else {
                        Modifier
                    },
                ),
        ) {
            // maxLines covers three cases: already known to overflow gives 18 lines with an
            // ellipsis; collapsible but not yet known gives 19 lines, enough to see text going
            // past 18; not collapsible gives no limit. Example: a 25-line message first lays out
            // 19 lines with visual overflow and lineCount 19, which is over 18, so the next pass
            // switches to the clipped 18-line form.
            Text(
                text = bodyTextToRender,
                style = plainTextStyle,
                maxLines = if (plainTextOverflows) MessageCollapsedMaxLines else if (collapsible) MessageCollapsedMaxLines + 1 else Int.MAX_VALUE,
                overflow = if (plainTextOverflows) TextOverflow.Ellipsis else TextOverflow.Clip,
                onTextLayout = { result ->
                    if (collapsible) {
                        // The latest layout is kept so the footer can reserve the width of the
                        // last line.
                        lastLineLayoutState.value = result
                        plainTextLayoutTracker.takeIf { it.hasSelection }?.setLayoutResult(result)
                    }
                    if (textSelectionMode) {
                        // A layout is registered for selection only in text selection mode and
                        // only when a key exists. The reporter stores it with the coordinates the
                        // selection modifier gave the tracker.
                        plainTextLayoutKey?.let { key ->
                            plainTextLayoutTracker.setLayoutResult(result)
                            selectableTextLayoutReporter(key, result, plainTextLayoutTracker.coordinates)
                        }
                    }
                    if (collapsible && !plainTextOverflows && result.hasVisualOverflow) {
                        // Stores the layout that shows the overflow, which turns
                        // plainTextOverflows on at the next pass. Once that is on, this store
                        // stops, so the collapsed 18-line layout never replaces the measurement it
                        // was built from.
                        bodyFullLayoutState.value = result
                    }
                },
                modifier = Modifier.bubbleScopedLongPressGestures()
                    .plainBubbleTextGestures(textSelectionMode, record, controller.onMessageDoubleTap),
            )
        }
    }
    // The mention avatar row follows the body in both the markdown and plain branches, when the body
    // is the record's own text rather than a deletion notice or an edit. Its accent color is dropped
    // while a custom bubble color is active.
    if (bodyTextToRender == record.plaintext) MessageBubbleMentionAvatarRow(
        message = record,
        vault = appState.vault.value,
        accountPubkeyHex = appState.activeAccountPubkeyHex,
        monogramColor = MaterialTheme.colorScheme.onSurface,
        monogramAccentColor = if (customBubbleColorActive) null else MaterialTheme.colorScheme.primary,
        resolveBlossomData = appState::resolveBlossomData,
        resolveMentionParticipant = appState::resolveMentionParticipant,
    )
}

/**
 * Read-more control built as a single clickable link span; tapping it sets the expanded flag,
 * which MessageBubbleContent turns into the full-screen view.
 */
@Composable
private fun ReadMoreFooterContent(
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullViewState: MutableState<Boolean>,
) {
    Text(
        text = buildAnnotatedString {
            // pushStyle and pop bracket the link, so the bold bubble-colored style applies to the
            // label alone.
            pushStyle(readMoreStyle)
            withLink(
                LinkAnnotation.Clickable(
                    tag = "expand",
                    linkInteractionListener = {
                        expandedFullViewState.value = true
                    },
                ),
            ) {
                append(readMoreLabel)
            }
            pop()
        },
    )
}

/**
 * Wraps the body in the message selection container only when selection mode is on and a clipboard
 * is provided; otherwise the body is composed without one.
 */
@Composable
private fun SelectableBodyContent(
    textSelectionMode: Boolean,
    textSelectionClipboard: Clipboard?,
    messageBody: @Composable () -> Unit,
    messageTextSelectionState: SelectionState?,
) {
    if (textSelectionMode && textSelectionClipboard != null) {
        MessageSelectionContainer(
            clipboard = textSelectionClipboard,
            selectionState = messageTextSelectionState,
            selectedText = { state -> state.activeMessageText() },
            modifier = Modifier.fillMaxWidth(),
        ) {
            messageBody()
        }
    } else {
        messageBody()
    }
}

/**
 * Lays out the body text with its inline footer, or the footer alone, and for the user's own
 * failed messages adds retry and discard buttons. Collapsing is decided from state written by
 * MarkdownBodyContent during earlier layouts: the first layout measures, the state write records
 * overflow, and the following recomposition uses BubbleCollapsedFooterLayout with a read-more
 * label in place of BubbleFooterLayout.
 */
@Composable
private fun ColumnScope.MessageBubbleBody(
    bodyTextToRender: String?,
    record: AppMessageRecordFfi,
    deleted: Boolean,
    invalidated: Boolean,
    density: Density,
    bubbleColumnMaxWidth: Dp,
    collapsible: Boolean,
    inlineFooter: @Composable () -> Unit,
    footerOnVisualMedia: Boolean,
    footerOnPendingVisual: Boolean,
    mine: Boolean,
    item: TimelineMessage,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    plainTextSelectionModifier: Modifier,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<SelectableTextLayoutKey, SelectableTextLayout>,
    plainTextLayoutKey: SelectableTextLayoutKey?,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: (SelectableTextLayoutKey, TextLayoutResult?, LayoutCoordinates?) -> Unit,
    textSelectionClipboard: Clipboard?,
    messageTextSelectionState: SelectionState?,
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullViewState: MutableState<Boolean>,
    timestampColor: Color,
) {
    // A text body carries the inline footer after its last line; a body taller than the line cap
    // is collapsed and gets a read-more footer. Without a text body, the footer stands alone
    // unless it is drawn over visual media.
    if (bodyTextToRender != null) {
        val markdownDocument = record.contentTokens
        // Markdown is used only for live messages whose token document has blocks and whose shown
        // text is exactly the record's plaintext; a staged edit or a placeholder differs from it
        // and falls back to plain text.
        val renderMarkdownBody = !deleted && !invalidated && !markdownDocument.blocks.isEmpty() && bodyTextToRender == record.plaintext
        // The cap is 18 body line heights in pixels. Example: a 24 sp line height at density 2 and
        // font scale 1 is 48 px, so the cap is 864 px.
        val maxBodyHeightPx = with(density) { MessageCollapsedMaxLines * MaterialTheme.typography.bodyLarge.lineHeight.toPx() }
        val maxBodyHeightDp = with(density) { maxBodyHeightPx.toDp() }
        // Keyed by message, text and column width, so a new text or width measures again from the
        // uncollapsed state.
        val markdownOverflowsState = remember(record.messageIdHex, bodyTextToRender, bubbleColumnMaxWidth) { mutableStateOf(false) }
        val collapseMarkdown = renderMarkdownBody && collapsible && markdownOverflowsState.value
        // Plain text collapses only when the stored full layout both overflows visually and has
        // more than 18 lines; before the first layout the state is null and nothing collapses.
        val plainTextOverflows = !renderMarkdownBody && collapsible && bodyFullLayoutState.value.let {
            it != null && it.hasVisualOverflow && it.lineCount > MessageCollapsedMaxLines
        }
        val isCollapsed = collapseMarkdown || plainTextOverflows
        val messageBody: @Composable () -> Unit = {
            MarkdownBodyContent(
                renderMarkdownBody = renderMarkdownBody,
                collapsible = collapsible,
                maxBodyHeightPx = maxBodyHeightPx,
                markdownOverflowsState = markdownOverflowsState,
                collapseMarkdown = collapseMarkdown,
                maxBodyHeightDp = maxBodyHeightDp,
                plainTextOverflows = plainTextOverflows,
                bodyTextToRender = bodyTextToRender,
                plainTextSelectionModifier = plainTextSelectionModifier,
                lastLineLayoutState = lastLineLayoutState,
                plainTextLayoutTracker = plainTextLayoutTracker,
                textSelectionMode = textSelectionMode,
                selectableTextLayouts = selectableTextLayouts,
                plainTextLayoutKey = plainTextLayoutKey,
                bodyFullLayoutState = bodyFullLayoutState,
                record = record,
                controller = controller,
                appState = appState,
                customBubbleColorActive = customBubbleColorActive,
                selectableTextLayoutReporter = selectableTextLayoutReporter,
                markdownDocument = markdownDocument,
            )
        }
        val selectableMessageBody: @Composable () -> Unit = {
            SelectableBodyContent(
                textSelectionMode = textSelectionMode,
                textSelectionClipboard = textSelectionClipboard,
                messageBody = messageBody,
                messageTextSelectionState = messageTextSelectionState,
            )
        }
        val readMoreFooter: @Composable () -> Unit = {
            ReadMoreFooterContent(
                readMoreStyle = readMoreStyle,
                readMoreLabel = readMoreLabel,
                expandedFullViewState = expandedFullViewState,
            )
        }
        val bodyModifier = Modifier.align(Alignment.Start)
        // Collapsed bodies put the read-more label at the leading edge and the inline footer at
        // the trailing edge of a separate footer row.
        if (isCollapsed) {
            BubbleCollapsedFooterLayout(
                leading = readMoreFooter,
                trailing = inlineFooter,
                modifier = bodyModifier,
            ) {
                selectableMessageBody()
            }
        } else {
            // Right edge of the body's last line, rounded up, given to BubbleFooterLayout as the
            // width already used on that line. Example: a last line ending at 180.3 px reserves
            // 181 px. Null before the first layout or when there are no lines.
            val reservedTrailingWidth = lastLineLayoutState.value
                ?.takeIf { it.lineCount > 0 }
                ?.let { ceil(it.getLineRight(it.lineCount - 1)).toInt() }
            BubbleFooterLayout(
                trailing = inlineFooter,
                modifier = bodyModifier,
                reservedTrailingWidth = reservedTrailingWidth,
            ) {
                selectableMessageBody()
            }
        }
    } else if (!footerOnVisualMedia && !footerOnPendingVisual) {
        // Without text the footer stands alone, aligned to the sender's side.
        Box(
            modifier = Modifier.align(if (mine) Alignment.End else Alignment.Start),
        ) {
            inlineFooter()
        }
    }
    // Retry and discard appear only on the user's own failed messages and are disabled during text
    // selection, so taps there go to the selection instead.
    if (mine && item.status == MessageStatus.Failed) {
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { retryFailedSend(appState, controller, item) },
                modifier = Modifier.size(24.dp),
                enabled = !textSelectionMode,
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.retry),
                    modifier = Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
            IconButton(
                onClick = { controller.discardFailedSend(item) },
                modifier = Modifier.size(24.dp),
                enabled = !textSelectionMode,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.discard_failed_message),
                    modifier = Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
        }
    }
}

/**
 * Picks the retry path from what the failed item kept. A local file path resends the media with
 * that file, a media reference alone resends it without a file, and anything else retries as a
 * text send through the controller. The !! assertions require that the filename, MIME type,
 * attachment JSON and draft were saved with the media reference; a missing one throws.
 */
private fun retryFailedSend(appState: WhiteNoiseAppState, controller: ConversationController, item: TimelineMessage) {
    when {
        item.failedFilePath != null -> {
            appState.retryMediaSend(
                mediaRef = item.failedMediaRef!!,
                filename = item.failedMediaFilename!!,
                mediaType = item.failedMediaMediaType!!,
                attachmentJson = item.failedMediaAttachmentJson!!,
                caption = item.failedMediaDraft!!.plaintext,
                filePath = item.failedFilePath,
                chatId = controller.chatId,
            )
        }
        item.failedMediaRef != null -> {
            appState.retryMediaSend(
                mediaRef = item.failedMediaRef,
                filename = item.failedMediaFilename!!,
                mediaType = item.failedMediaMediaType!!,
                attachmentJson = item.failedMediaAttachmentJson!!,
                caption = item.failedMediaDraft!!.plaintext,
                filePath = null,
                chatId = controller.chatId,
            )
        }

        else -> {
            controller.onRetryFailed(item)
        }
    }
}

/**
 * Only the customize flag is cleared; whatever the emoji picker shows afterwards depends on its
 * own flag and the remembered expanded state.
 */
fun closeCustomizeToReactionSheet(customizeReactionsOpen: MutableState<Boolean>) {
  customizeReactionsOpen.value = false
}

/**
 * Puts the body in a SelectionContainer bound to the given selection state, so a selection set on
 * that state elsewhere appears on this text.
 */
@Composable
private fun SelectableMessageBody(
  messageTextSelectionState: SelectionState,
  messageBody: @Composable () -> Unit,
) {
  SelectionContainer(state = messageTextSelectionState) {
    messageBody()
  }
}

/**
 * Read-more control as a plain Text that takes color and weight from the span style and is
 * clickable with the button role and the label as its click label; clicking sets the expanded
 * flag.
 */
@Composable
private fun ReadMoreLabel(
  readMoreStyle: SpanStyle,
  readMoreLabel: String,
  expandedFullView: MutableState<Boolean>,
) {
  Text(
    text = readMoreLabel,
    color = readMoreStyle.color,
    fontWeight = readMoreStyle.fontWeight,
    style = MaterialTheme.typography.bodyLarge,
    modifier = Modifier.clickable(
      onClickLabel = readMoreLabel,
      role = Role.Button,
      onClick = remember(expandedFullView) {
      {
        expandedFullView.value = true
      }
    },
  ),
)
}

/**
 * Resends the whole item through the controller as an app-state mutation.
 */
private fun retryMessage(
  appState: WhiteNoiseAppState,
  controller: ConversationController,
  item: TimelineMessage,
) {
  appState.launchMutation {
    controller.retrySend(item)
  }
}

/**
 * Sender name above the message. The tap and long-press handlers are remembered against the flags
 * they read, so a change of mode rebuilds them.
 */
@Composable
private fun MessageSenderLabel(
  showSenderAvatar: Boolean,
  appState: WhiteNoiseAppState,
  record: AppMessageRecordFfi,
  customBubbleColorActive: Boolean,
  bubbleContentColor: Color,
  colorScheme: ColorScheme,
  textSelectionMode: Boolean,
  deleted: Boolean,
  selectionMode: Boolean,
  longPressWindowPosition: MutableState<Offset?>,
  onActionMenuOpenChange: (Boolean) -> Unit,
  longPressWindowY: MutableState<Float?>,
  insideBubble: Boolean,
) {
  // Sender name shown above the message when the parent asks for it; tapping
  // opens the sender's profile, long-pressing opens the message action menu.
  if (showSenderAvatar) {
    Text(
      text = appState.displayName(record.sender),
      // With a custom bubble fill inside the bubble, use the bubble's content
      // color so the label stays legible on the fill.
      color = if (insideBubble && customBubbleColorActive) {
        // Outside the bubble, or without a custom fill, the label keeps onSurfaceVariant whatever
        // the bubble color.
        bubbleContentColor
      } else {
        colorScheme.onSurfaceVariant
      },
      style = MaterialTheme.typography.labelMedium,
      modifier = Modifier.combinedClickable(
          enabled = !textSelectionMode,
          onLongClick = remember(deleted, selectionMode, textSelectionMode, longPressWindowPosition, onActionMenuOpenChange) {
          {
            // Opening the menu from the name carries no press point: both position values are
            // cleared before the menu opens. Deleted messages and both selection modes ignore the
            // long press.
            if (!deleted && !selectionMode && !textSelectionMode) {
              longPressWindowPosition.value = null
              longPressWindowY.value = null
              onActionMenuOpenChange(true)
            }
          }
        },
        onClick = remember(appState, record) {
          {
            // Profiles are opened by the sender's npub, converted from the record's sender through
            // the app state.
            appState.presentProfile(appState.npub(record.sender))
          }
        },
      ),
    )
  }
}

/**
 * Closes the menu and hides the message for the current user only.
 */
private fun hideMessageFromActionMenu(
  onActionMenuOpenChange: (Boolean) -> Unit,
  controller: ConversationController,
  record: AppMessageRecordFfi,
) {
  onActionMenuOpenChange(false)
  controller.hideMessageForMe(record.messageIdHex)
}

/**
 * In read-only mode nothing happens; otherwise the full-screen view closes before the message is
 * hidden for the current user.
 */
private fun hideMessageFromExpandedView(
  readOnly: Boolean,
  controller: ConversationController,
  record: AppMessageRecordFfi,
  expandedFullView: MutableState<Boolean>,
) {
  if (!readOnly) {
    expandedFullView.value = false
    controller.hideMessageForMe(record.messageIdHex)
  }
}

/**
 * Works only when the full-screen composer is usable and the user may delete for everyone; the
 * full-screen view then closes before the request, which may open the moderator confirmation.
 */
private fun deleteForEveryoneFromExpandedView(
  canUseExpandedComposer: Boolean,
  canDeleteForEveryone: Boolean,
  expandedFullView: MutableState<Boolean>,
  mine: Boolean,
  controller: ConversationController,
  moderatorDeleteConfirmationOpen: MutableState<Boolean>,
  appState: WhiteNoiseAppState,
  record: AppMessageRecordFfi,
) {
  if (canUseExpandedComposer && canDeleteForEveryone) {
    expandedFullView.value = false
    requestDeleteForEveryone(
      canDeleteForEveryone,
      mine,
      controller,
      moderatorDeleteConfirmationOpen,
      appState,
      record,
    )
  }
}

/**
 * Chooses the bottom area from the composer gate: a blank 64 dp block padded for the navigation
 * bar and keyboard while pending, the invite join and decline bar, the removed-member notice, or
 * the composer itself when not read-only. A read-only composer gate draws nothing.
 */
@Composable
internal fun MessageComposerSection(
  composerGate: ComposerGate,
  inviteMutationInFlight: Boolean,
  onJoinInvite: () -> Unit,
  onDeclineInvite: () -> Unit,
  readOnly: Boolean,
  controller: ConversationController,
  appState: WhiteNoiseAppState,
  groupIdHex: String,
  editingRecord: AppMessageRecordFfi?,
  messageTextCopy: MessageTextCopy,
  mentionCandidates: List<MentionComposer.Candidate>,
  mentionPickerEnabled: Boolean,
  composerTextState: ComposerTextState?,
) {
  when (composerGate) {
    ComposerGate.PENDING -> Spacer(
      modifier = Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .imePadding()
        .height(64.dp),
    )
    ComposerGate.INVITE -> InvitePreviewActionBar(
      inviteMutationInFlight = inviteMutationInFlight,
      onJoinInvite = onJoinInvite,
      onDeclineInvite = onDeclineInvite,
    )
    ComposerGate.NOTICE -> RemovedMemberComposerNotice()
    ComposerGate.COMPOSER -> if (!readOnly) {
    val replyingTo = controller.replyingTo
    val draft = appState.draftFor(groupIdHex)
    val editingMessageId = controller.editingMessageId
    // Text to seed the composer with while editing, from the controller's displayed text for the
    // edited record; null when nothing is being edited.
    val editingSeedText = editingRecord?.let(controller::displayedText)
    val enterKeyBehavior = appState.enterKeyBehavior

    ComposerBar(
      replyingTo = replyingTo,
      messageTextCopy = messageTextCopy,
      onCancelReply = remember(controller) {
      {
        controller.replyingTo = null
      }
    },
    onSubmit = remember(appState, controller) {
      {
        // Sending runs as an app-state mutation; onAccepted is passed on to the controller's send
        // so the composer learns when the message was taken.
        text,
        onAccepted,
        ->
        appState.launchMutation {
          controller.sendMessage(text, onAccepted)
        }
      }
    },
    draft = draft ?: "",
    onDraftChange = remember(appState, groupIdHex) {
      { draft -> appState.setDraft(groupIdHex, draft) }
    },
    conversationId = groupIdHex,
    editedMessageId = editingMessageId,
    editingSeedText = editingSeedText,
    onCancelEdit = remember(controller) {
      {
        // Cancelling an edit only clears the editing id; the reply target is left as it is.
        controller.editingMessageId = null
      }
    },
    appState = appState,
    mentionCandidates = mentionCandidates,
    mentionPickerEnabled = mentionPickerEnabled,
    enterKeyBehavior = enterKeyBehavior,
    composerTextState = composerTextState,
  )
  }
}
}

/**
 * Lays out one message row and every overlay tied to it. The row handles swipe to reply, long
 * press and the accessibility long-click, then draws either an unframed attachment stack (media,
 * shared cards, a framed caption when present) or one framed bubble holding sender label, reply
 * preview and body. After that come the action menu, full-screen view, emoji picker, customize
 * dialog, edit history, info, forward and delete sheets, the reaction chip and sheet, and in batch
 * selection a tinted overlay over the whole row.
 */
@Composable
internal fun MessageBubbleContent(
    showSenderAvatar: Boolean,
    deleted: Boolean,
    readOnly: Boolean,
    selectionMode: Boolean,
    textSelectionMode: Boolean,
    record: AppMessageRecordFfi,
    replySwipeThresholdPx: Float,
    maxSwipeOffsetPx: Float,
    swipeDrag: MutableState<Float>,
    controller: ConversationController,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPosition: MutableState<Offset?>,
    haptics: HapticFeedback,
    messageActionsLabel: String,
    mine: Boolean,
    selected: Boolean,
    batchSelectable: Boolean,
    onToggleSelection: () -> Unit,
    rowBoundsLeftPx: MutableState<Float>,
    rowBoundsTopPx: MutableState<Float>,
    longPressWindowY: MutableState<Float?>,
    appState: WhiteNoiseAppState,
    item: TimelineMessage,
    messageTextCopy: MessageTextCopy,
    invalidated: Boolean,
    editState: EditState?,
    displayedBody: String,
    bubbleContentColor: Color,
    colorScheme: ColorScheme,
    onTextSelectionModeChange: (Boolean) -> Unit,
    collapseLongMessages: Boolean,
    animatedSwipeOffset: State<Float>,
    textSelectionBoundsModifier: Modifier,
    bubblePresentation: BubblePresentation,
    highlighted: Boolean,
    mentionedSelf: Boolean,
    mentionedYouLabel: String,
    isActionMenuOpen: Boolean,
    forwardBody: String?,
    canDeleteForEveryone: Boolean,
    quickReactionEmojis: List<String>,
    onReactionEmojiPicked: (String) -> Unit,
    emojiPickerOpen: MutableState<Boolean>,
    forwardSheetOpen: MutableState<Boolean>,
    selectableTextLayouts: SnapshotStateMap<Any, SelectableTextLayout>,
    textSelectionSeeded: MutableState<Boolean>,
    clipboard: ClipboardManager,
    infoSheetOpen: MutableState<Boolean>,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    composerGate: ComposerGate,
    expandedFullView: MutableState<Boolean>,
    restoreReactionPickerExpanded: MutableState<Boolean>,
    customizeReactionsOpen: MutableState<Boolean>,
    onQuickReactionsSave: (List<String>) -> Unit,
    onQuickReactionsReset: () -> Unit,
    editHistoryOpen: MutableState<Boolean>,
    reactionSheetOpen: MutableState<Boolean>,
    density: Density,
    plainTextSelectionModifier: Modifier,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    plainTextLayoutKey: Any,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: (Any, TextLayoutResult?, LayoutCoordinates?) -> Unit,
    textSelectionClipboard: Clipboard,
    messageTextSelectionState: SelectionState,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
    boxScope: BoxWithConstraintsScope,
) {
    // The message group may use 95 % of the row width; the avatar column (32 dp avatar plus 8 dp
    // gap) is taken off, with a 120 dp floor. Example: a 400 dp row with avatars gives 380 minus
    // 40, or 340 dp; a 100 dp row gives 55, raised to 120 dp.
    val messageGroupMaxWidth = boxScope.maxWidth * 0.95f
    val avatarColumnWidth = if (showSenderAvatar) 40.dp else 0.dp
    val bubbleColumnMaxWidth = (messageGroupMaxWidth - avatarColumnWidth).coerceAtLeast(120.dp)

    // Swipe to reply is active only for live messages outside read-only, batch selection and text
    // selection. The pointer block restarts when the message id, threshold or cap changes, so a
    // density change takes effect.
    val rowPointerModifier = if (!deleted && !readOnly && !selectionMode && !textSelectionMode) {
        Modifier.pointerInput(record.messageIdHex, replySwipeThresholdPx, maxSwipeOffsetPx) {
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (swipeDrag.value >= replySwipeThresholdPx) {
                        // A reply starts only when the drag ends at or beyond the threshold; in
                        // every case the raw drag resets to 0 and the animated offset slides the
                        // bubble back.
                        beginReply(readOnly, controller, record, onActionMenuOpenChange)
                    }
                    swipeDrag.value = 0f
                },
                onDragCancel = {
                    swipeDrag.value = 0f
                },
            ) { change, dragAmount ->
                change.consume()
                // Each horizontal move is consumed and the total is clamped to 0 up to the cap, so
                // only rightward travel moves the bubble. Example: at 70 dp a further 5 dp move
                // stops at 72 dp; a leftward drag from rest stays at 0.
                swipeDrag.value = (swipeDrag.value + dragAmount).coerceIn(0f, maxSwipeOffsetPx)
            }
        }
    } else {
        Modifier
    }
    // Unlike the swipe, the long press also works in read-only mode. The press point is local to
    // the row, and adding the row's window origin gives window coordinates. Example: a row at (0,
    // 600) pressed at (120, 30) yields (120, 630).
    val messagePressModifier = if (!deleted && !selectionMode && !textSelectionMode) {
        Modifier.pointerInput(record.messageIdHex) {
            detectTapGestures(
                onLongPress = { position ->
                    val windowPosition = Offset(
                        rowBoundsLeftPx.value + position.x,
                        rowBoundsTopPx.value + position.y,
                    )
                    setLongPressWindowPosition(longPressWindowPosition, windowPosition)
                    setLongPressWindowY(longPressWindowY, windowPosition.y)
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    onActionMenuOpenChange(true)
                },
            )
        }
    } else {
        Modifier
    }
    // Gives accessibility services a labelled long-click that opens the same menu, without a press
    // point.
    val messageActionSemanticsModifier = if (!deleted && !selectionMode && !textSelectionMode) {
        Modifier.semantics {
            addMessageActionsLongClick(
                messageActionsLabel,
                onActionMenuOpenChange,
                longPressWindowPosition,
                longPressWindowY,
                this,
            )
        }
    } else {
        Modifier
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(rowPointerModifier)
            .then(messagePressModifier)
            .then(messageActionSemanticsModifier)
            .onGloballyPositioned { coordinates ->
                val origin = coordinates.positionInWindow()
                // Row bounds are refreshed on every placement, so the long-press conversion uses
                // the row's current window position after the list scrolls. The position is the
                // row's own origin, even when the list clips the row's top away.
                setRowBoundsLeftPx(rowBoundsLeftPx, origin.x)
                // Window origin of the row, stored for converting long-press positions.
                setRowBoundsTopPx(rowBoundsTopPx, origin.y)
            },
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (showSenderAvatar) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(enabled = !textSelectionMode) {
                        // Tapping the avatar opens the sender's profile; in text selection mode
                        // the avatar is not clickable.
                        presentSenderProfile(appState, record)
                    },
            ) {
                Avatar(
                    appState.displayName(record.sender),
                    record.sender,
                    32.dp,
                    appState.avatarUrl(record.sender),
                )
            }
            Spacer(Modifier.width(8.dp))
        }
        Column(
            modifier = Modifier.widthIn(max = bubbleColumnMaxWidth),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The reply preview is remembered only for projected items, keyed by item and text
            // bundle; raw records rebuild it on each recomposition.
            val replyDisplay = if (item.projected != null) {
                remember(item, messageTextCopy) { controller.replyPreview(item, messageTextCopy) }
            } else {
                controller.replyPreview(item, messageTextCopy)
            }
            val mediaReferences = rememberMessageMediaReferences(
                record.tags,
                record.messageIdHex,
                controller.mediaReferences[record.messageIdHex],
            )
            // Each media list keeps the reference's index in the full list (withIndex before
            // filter), which the media bubbles receive as the attachment's index.
            val imageMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    MediaReferenceParser.isImageMedia(reference)
                }
            }
            val audioMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    MediaReferenceParser.isAudioMedia(reference)
                }
            }
            val videoMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    MediaReferenceParser.isVideoMedia(reference)
                }
            }
            // File media is anything none of the three kind checks claims, so every reference
            // lands in exactly one list.
            val fileMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    !MediaReferenceParser.isImageMedia(reference) &&
                        !MediaReferenceParser.isAudioMedia(reference) &&
                        !MediaReferenceParser.isVideoMedia(reference)
                }
            }
            // Second value of the first tag whose first value is "_media_pending"; null when there
            // is no such tag or it has no second value.
            val pendingMediaToken = remember(record.tags) {
                record.tags
                    .firstOrNull { tag -> tag.values.firstOrNull() == "_media_pending" }
                    ?.values
                    ?.getOrNull(1)
            }
            // Images and videos are merged back into their original order. Example: images at 0
            // and 2 and a video at 1 merge as 0, 1, 2.
            val visualMedia = remember(imageMedia, videoMedia) {
                (imageMedia + videoMedia).sortedBy { it.index }
            }
            // True for exactly one visual item with a blank latest text (a staged edit is
            // preferred over the record); it moves the footer onto the media.
            val captionlessSingleVisual = !deleted &&
                !invalidated &&
                visualMedia.size == 1 &&
                (editState?.latestText ?: record.plaintext).isBlank()
            val hasMedia = imageMedia.isNotEmpty() ||
                audioMedia.isNotEmpty() ||
                videoMedia.isNotEmpty() ||
                fileMedia.isNotEmpty()
            // A vCard is recognised by MIME type text/vcard or a .vcf file name, both
            // case-insensitive.
            val vcardMedia = remember(fileMedia) {
                fileMedia.firstOrNull { (_, reference) ->
                    reference.mimeType.equals("text/vcard", ignoreCase = true) ||
                        reference.filename.endsWith(".vcf", ignoreCase = true)
                }
            }
            val latestText = editState?.latestText ?: record.plaintext
            // A contact card is parsed from the text only when a vCard attachment exists and the
            // message is live.
            val sharedContact = remember(vcardMedia, latestText, deleted, invalidated) {
                if (vcardMedia != null && !deleted && !invalidated) {
                    parseSharedContactFromText(latestText)
                } else {
                    null
                }
            }
            // Locations and shared users are parsed only from live kind 9 messages without media.
            val sharedLocation = remember(latestText, deleted, invalidated, hasMedia, record.kind) {
                if (!deleted && !invalidated && !hasMedia && record.kind == 9uL) {
                    parseSharedLocationFromText(latestText)
                } else {
                    null
                }
            }
            val sharedUser = remember(latestText, deleted, invalidated, hasMedia, record.kind) {
                if (!deleted && !invalidated && !hasMedia && record.kind == 9uL) {
                    parseSharedUserFromText(latestText)
                } else {
                    null
                }
            }
            val currentPendingAttachments = controller.pendingAttachmentsList(record.messageIdHex)
            // The current list is used as a key, so the remembered copy, and every list derived
            // from it, refresh whenever the controller returns a list that differs by equality.
            val pendingAttachments = remember(record.messageIdHex, currentPendingAttachments) {
                controller.pendingAttachmentsList(record.messageIdHex)
            }
            // Pending attachments are sorted by MIME prefix, case-insensitive; one with another
            // prefix falls into none of these lists.
            val pendingAudioAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { (_, attachment) ->
                    attachment.mediaType.startsWith("audio/", ignoreCase = true)
                }
            }
            val pendingVideoAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { (_, attachment) ->
                    attachment.mediaType.startsWith("video/", ignoreCase = true)
                }
            }
            val pendingImageAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { (_, attachment) ->
                    attachment.mediaType.startsWith("image/", ignoreCase = true)
                }
            }
            val pendingVisualAttachments = remember(pendingImageAttachments, pendingVideoAttachments) {
                (pendingImageAttachments + pendingVideoAttachments).sortedBy { it.index }
            }
            // Placeholder references so attachments still uploading render like received media.
            val pendingVisualReferences = remember(record.messageIdHex, pendingVisualAttachments) {
                // Placeholder references carry the local file name, MIME type, thumbhash and
                // dimensions, with no versions, empty URL and key fields and size 0; each keeps
                // its index in the pending list.
                pendingVisualAttachments.map { (index, attachment) ->
                    IndexedValue(
                        index,
                        MediaAttachmentReferenceFfi(
                            emptyList(),
                            "",
                            "",
                            "",
                            attachment.fileName,
                            attachment.mediaType,
                            "encrypted-media-v1",
                            0L,
                            attachment.thumbhash,
                            attachment.dim,
                        ),
                    )
                }
            }
            // A single pending visual on a live message without confirmed media takes the footer
            // overlay, as a captionless single visual does.
            val singlePendingVisual = !deleted && !invalidated && !hasMedia && pendingVisualReferences.size == 1
            // True when the message is tagged as waiting for media but no confirmed or locally
            // pending visual or audio item can be shown.
            val pendingOnly = !deleted &&
                !invalidated &&
                !hasMedia &&
                pendingAudioAttachments.isEmpty() &&
                pendingVisualReferences.isEmpty() &&
                pendingMediaToken != null
            // A shared contact needs a vCard file, which already makes hasMedia true, so contacts
            // always use the attachment stack.
            val showsAttachmentStack = !deleted &&
                !invalidated &&
                (
                    hasMedia ||
                        pendingAudioAttachments.isNotEmpty() ||
                        pendingVisualReferences.isNotEmpty() ||
                        pendingOnly ||
                        sharedLocation != null ||
                        sharedUser != null
                    )
            // Media long presses open the menu through this path, which carries no press point and
            // is ignored in either selection mode.
            val openActionMenu = {
                openActionMenuWithoutPressPosition(
                    selectionMode,
                    textSelectionMode,
                    onActionMenuOpenChange,
                    longPressWindowPosition,
                    longPressWindowY,
                )
            }
            val attachmentContent: @Composable ColumnScope.() -> Unit = {
                MessageAttachmentContent(
                    sharedLocation,
                    sharedContact,
                    sharedUser,
                    appState,
                    deleted,
                    invalidated,
                    visualMedia,
                    item,
                    controller,
                    mine,
                    openActionMenu,
                    audioMedia,
                    fileMedia,
                    hasMedia,
                    pendingAudioAttachments,
                    pendingVisualReferences,
                    pendingOnly,
                    record,
                    captionlessSingleVisual,
                )
            }
            // Text for the bubble: null for shared cards and for messages waiting for media
            // without confirmed media; for media messages only a non-blank caption; otherwise the
            // shown body. Deleted and invalidated messages always show their placeholder. Example:
            // an image with a blank caption gives null, so no text frame is drawn.
            val bodyText = if (!deleted && !invalidated) {
                if (sharedContact != null || sharedLocation != null || sharedUser != null) {
                    null
                } else if (pendingMediaToken != null && !hasMedia) {
                    null
                } else if (hasMedia) {
                    val caption = editState?.latestText ?: record.plaintext
                    if (!caption.isBlank()) caption else null
                } else {
                    displayedBody
                }
            } else {
                displayedBody
            }
            // With no body text, the footer uses onSurfaceVariant, since it is not drawn on the
            // bubble color.
            val bodyTextColor = if (bodyText != null) bubbleContentColor else colorScheme.onSurfaceVariant
            // Text selection needs a text body; if the mode is on while there is none, it is
            // turned off.
            LaunchedEffect(textSelectionMode, bodyText) {
                if (textSelectionMode && bodyText == null) {
                    onTextSelectionModeChange(false)
                }
            }
            // The edited label is shown only for live kind 9 messages with an edit state; more
            // than one edit shows the count.
            val editedLabel = if (editState != null && record.kind == 9uL && !deleted && !invalidated) {
                if (editState.count > 1) {
                    stringResource(R.string.edited_count, editState.count)
                } else {
                    stringResource(R.string.edited)
                }
            } else {
                null
            }
            val metaContent: @Composable () -> Unit = {
                MessageFooterContent(
                    record,
                    bodyTextColor,
                    mine,
                    deleted,
                    invalidated,
                    item,
                    editedLabel,
                    editState,
                    textSelectionMode,
                    editHistoryOpen,
                )
            }
            // bodyTextLayout is given to MessageBubbleBody as its last-line layout and
            // collapsedBodyTextLayout as its full-body layout. The latter is also keyed on the
            // column width, so a new width discards the old overflow measurement.
            val bodyTextLayout = remember(record.messageIdHex, bodyText) {
                mutableStateOf<TextLayoutResult?>(null)
            }
            val collapsedBodyTextLayout = remember(record.messageIdHex, bodyText, bubbleColumnMaxWidth) {
                mutableStateOf<TextLayoutResult?>(null)
            }
            // Collapsing is off in text selection mode and for deleted or invalidated messages, as
            // well as when the caller disables it.
            val collapseBody = collapseLongMessages && !deleted && !invalidated && !textSelectionMode
            val readMoreLabel = stringResource(R.string.message_read_more)
            val readMoreStyle = SpanStyle(color = bubbleContentColor, fontWeight = FontWeight.Bold)
            val bodyContent: @Composable ColumnScope.() -> Unit = {
                MessageBubbleBody(
                    bodyText,
                    record,
                    deleted,
                    invalidated,
                    density,
                    bubbleColumnMaxWidth,
                    collapseBody,
                    metaContent,
                    captionlessSingleVisual,
                    singlePendingVisual,
                    mine,
                    item,
                    collapsedBodyTextLayout,
                    plainTextSelectionModifier,
                    bodyTextLayout,
                    plainTextLayoutTracker,
                    textSelectionMode,
                    selectableTextLayouts,
                    plainTextLayoutKey,
                    controller,
                    appState,
                    customBubbleColorActive,
                    selectableTextLayoutReporter,
                    textSelectionClipboard,
                    messageTextSelectionState,
                    readMoreStyle,
                    readMoreLabel,
                    expandedFullView,
                    bodyTextColor,
                )
            }
            val senderHeader: @Composable (Boolean) -> Unit = { insideBubble ->
                MessageSenderLabel(
                    showSenderAvatar,
                    appState,
                    record,
                    customBubbleColorActive,
                    bubbleContentColor,
                    colorScheme,
                    textSelectionMode,
                    deleted,
                    selectionMode,
                    longPressWindowPosition,
                    onActionMenuOpenChange,
                    longPressWindowY,
                    insideBubble,
                )
            }
            // Inside a custom-colored bubble the card gets a transparent background and takes its
            // text colors from the bubble's content color; otherwise null is passed for all three.
            val replyPreview: @Composable (Boolean) -> Unit = { insideBubble ->
                if (replyDisplay != null) {
                    val tinted = insideBubble && customBubbleColorActive
                    val profileRevision = appState.profileRevisionForCompose
                    // Keying on the profile revision makes a new resolver after profile data
                    // changes, so mention names in the preview are looked up again.
                    val resolveMention = remember(appState, profileRevision) {
                        { bech32: String -> appState.mentionDisplayName(bech32) }
                    }
                    ReplyPreviewCard(
                        senderTitleForReply(replyDisplay.sender, appState),
                        isOwnReplySender(replyDisplay.sender, appState),
                        replyDisplay.body,
                        replyDisplay.mediaKind,
                        {
                            // During text selection, tapping the reply preview does nothing.
                            if (!textSelectionMode) {
                                onReplyPreviewClick(item)
                            }
                        },
                        null,
                        true,
                        resolveMention,
                        if (tinted) Color.Transparent else null,
                        if (tinted) bubbleContentColor else null,
                        if (tinted) bubbleContentColor else null,
                    )
                }
            }
            // Attachment layout: header and reply preview sit outside any frame, the media
            // follows, and only a non-null body gets a bubble frame. The whole stack moves with
            // the swipe offset.
            if (showsAttachmentStack) {
                Column(
                    modifier = Modifier.offset {
                        // The offset is read inside the lambda, which runs at placement, so each
                        // animation frame moves the content without recomposing it.
                        IntOffset(getAnimatedSwipeOffset(animatedSwipeOffset).roundToInt(), 0)
                    },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    senderHeader(false)
                    replyPreview(false)
                    attachmentContent()
                    if (bodyText != null) {
                        MessageBubbleFrame(
                            bubblePresentation,
                            highlighted,
                            mine,
                            invalidated,
                            mentionedSelf,
                            mentionedYouLabel,
                            textSelectionBoundsModifier,
                        ) {
                            bodyContent()
                        }
                    } else {
                        bodyContent()
                    }
                }
            } else {
                // Without attachments everything sits in one frame. With a reply preview, the
                // content takes its maximum intrinsic width, so the preview card and the body
                // share one width.
                MessageBubbleFrame(
                    bubblePresentation,
                    highlighted,
                    mine,
                    invalidated,
                    mentionedSelf,
                    mentionedYouLabel,
                    Modifier
                        .offset {
                            IntOffset(getAnimatedSwipeOffset(animatedSwipeOffset).roundToInt(), 0)
                        }
                        .then(textSelectionBoundsModifier),
                    if (replyDisplay != null) Modifier.width(IntrinsicSize.Max) else Modifier,
                ) {
                    senderHeader(true)
                    replyPreview(true)
                    bodyContent()
                }
            }

            // The menu is shown only when the parent marks it open and the message is live and no
            // selection mode is active.
            val actionMenuVisible = isActionMenuOpen && !deleted && !selectionMode && !textSelectionMode
            // A reply needs a non-blank id and a live message; an edit additionally needs the
            // user's own kind 9 message.
            val canReply = !readOnly && !record.messageIdHex.isBlank() && !deleted
            val canEdit = !readOnly && mine && record.kind == 9uL && !record.messageIdHex.isBlank() && !deleted
            // The trailing callbacks, in order: close, react with a quick emoji, open the emoji
            // picker, reply, start an edit, forward, enter batch selection, start text selection,
            // copy, open info, hide for me and delete for everyone.
            MessageActionMenu(
                actionMenuVisible,
                getLongPressWindowY(longPressWindowY),
                mine,
                !readOnly,
                !readOnly,
                canReply,
                canDeleteForEveryone,
                canEdit,
                !readOnly && forwardBody != null,
                !readOnly && batchSelectable,
                !displayedBody.isBlank(),
                !bodyText.isNullOrBlank(),
                quickReactionEmojis,
                {
                    onActionMenuOpenChange(false)
                },
                { emoji: String ->
                    onActionMenuOpenChange(false)
                    reactWithEmoji(
                        deleted,
                        readOnly,
                        onReactionEmojiPicked,
                        appState,
                        controller,
                        record,
                        emoji,
                    )
                },
                {
                    onActionMenuOpenChange(false)
                    setEmojiPickerOpen(emojiPickerOpen, true)
                },
                {
                    beginReply(readOnly, controller, record, onActionMenuOpenChange)
                },
                {
                    // Starting an edit clears any reply target, just as beginReply clears editing,
                    // so the composer never holds both.
                    onActionMenuOpenChange(false)
                    controller.replyingTo = null
                    controller.editingMessageId = record.messageIdHex
                },
                {
                    if (forwardBody != null) {
                        onActionMenuOpenChange(false)
                        setForwardSheetOpen(forwardSheetOpen, true)
                    }
                },
                {
                    onActionMenuOpenChange(false)
                    onToggleSelection()
                },
                {
                    // Unlike beginTextSelection this path does not clear the layouts map; the
                    // registering lambda stores layouts only while the mode is on, and leaving the
                    // mode clears the map.
                    onActionMenuOpenChange(false)
                    textSelectionSeeded.value = false
                    onTextSelectionModeChange(true)
                },
                {
                    clipboard.setText(AnnotatedString(displayedBody))
                    appState.present(R.string.copied)
                    onActionMenuOpenChange(false)
                },
                {
                    onActionMenuOpenChange(false)
                    setInfoSheetOpen(infoSheetOpen, true)
                },
                {
                    hideMessageFromActionMenu(onActionMenuOpenChange, controller, record)
                },
                {
                    onActionMenuOpenChange(false)
                    requestDeleteForEveryone(
                        canDeleteForEveryone,
                        mine,
                        controller,
                        moderatorDeleteConfirmationOpen,
                        appState,
                        record,
                    )
                },
            )

            // editingRecord is looked up in the loaded timeline by the controller's editing id; a
            // message not in the timeline gives null and the composer gets no seed text.
            if (getExpandedFullView(expandedFullView)) {
                val groupIdHex = controller.group.groupIdHex
                val editingRecord = controller.editingMessageId?.let { editingMessageId ->
                    controller.timeline.firstOrNull { message ->
                        message.record.messageIdHex == editingMessageId
                    }?.record
                }
                // Reply, react and delete in the full-screen view all require the full composer
                // gate and a read-write row.
                val canReplyInFullView = !readOnly && composerGate == ComposerGate.COMPOSER
                MessageFullScreenView(
                    appState.displayName(record.sender),
                    record.sender,
                    appState.avatarUrl(record.sender),
                    displayedBody,
                    rememberedClockTime(record.recordedAt),
                    mine && !deleted && !invalidated,
                    item.status,
                    canReplyInFullView,
                    canReplyInFullView,
                    !readOnly && !record.messageIdHex.isBlank() && !deleted,
                    canReplyInFullView && canDeleteForEveryone,
                    {
                        if (canReplyInFullView) {
                            beginReply(readOnly, controller, record, onActionMenuOpenChange)
                        }
                    },
                    {
                        // Reacting from the full-screen view closes it first and then opens the
                        // emoji picker.
                        if (canReplyInFullView) {
                            setExpandedFullView(expandedFullView, false)
                            setEmojiPickerOpen(emojiPickerOpen, true)
                        }
                    },
                    {
                        clipboard.setText(AnnotatedString(displayedBody))
                        appState.present(R.string.copied)
                        onActionMenuOpenChange(false)
                    },
                    {
                        hideMessageFromExpandedView(readOnly, controller, record, expandedFullView)
                    },
                    {
                        deleteForEveryoneFromExpandedView(
                            canReplyInFullView,
                            canDeleteForEveryone,
                            expandedFullView,
                            mine,
                            controller,
                            moderatorDeleteConfirmationOpen,
                            appState,
                            record,
                        )
                    },
                    {
                        setExpandedFullView(expandedFullView, false)
                    },
                ) {
                    MessageComposerSection(
                        composerGate,
                        inviteMutationInFlight,
                        onJoinInvite,
                        onDeclineInvite,
                        readOnly,
                        controller,
                        appState,
                        groupIdHex,
                        editingRecord,
                        messageTextCopy,
                        mentionCandidates,
                        mentionPickerEnabled,
                        composerTextState,
                    )
                }
            }

            // existingEmojis lists the emojis already in the projected reaction summary; an
            // unprojected item has none.
            if (getEmojiPickerOpen(emojiPickerOpen) && !readOnly) {
                val restoreExpanded = getRestoreReactionPickerExpanded(restoreReactionPickerExpanded)
                val existingEmojis = (item.projected?.reactions?.byEmoji ?: emptyList()).map { it.emoji }
                EmojiPickerSheet(
                    {
                        setRestoreReactionPickerExpanded(restoreReactionPickerExpanded, false)
                        setEmojiPickerOpen(emojiPickerOpen, false)
                    },
                    { emoji: String ->
                        setRestoreReactionPickerExpanded(restoreReactionPickerExpanded, false)
                        setEmojiPickerOpen(emojiPickerOpen, false)
                        reactWithEmoji(
                            deleted,
                            readOnly,
                            onReactionEmojiPicked,
                            appState,
                            controller,
                            record,
                            emoji,
                        )
                    },
                    false,
                    restoreExpanded,
                    existingEmojis,
                    { wasExpanded: Boolean ->
                        setRestoreReactionPickerExpanded(restoreReactionPickerExpanded, wasExpanded)
                        // Opening customization first stores whether the picker was expanded, so
                        // the picker can open again in that state; the stored value is cleared
                        // whenever the picker is dismissed or an emoji is chosen.
                        setCustomizeReactionsOpen(customizeReactionsOpen, true)
                    },
                )
            }

            if (getCustomizeReactionsOpen(customizeReactionsOpen)) {
                CustomizeReactionsDialog(
                    quickReactionEmojis,
                    {
                        closeCustomizeToReactionSheet(customizeReactionsOpen)
                    },
                    { choices: List<String> ->
                        onQuickReactionsSave(choices)
                        // Saving stores the new quick reactions first and then closes the dialog.
                        closeCustomizeToReactionSheet(customizeReactionsOpen)
                    },
                    onQuickReactionsReset,
                )
            }

            // Edit history is shown only while an edit state exists; if the state goes away the
            // sheet disappears even though its flag stays set.
            if (getEditHistoryOpen(editHistoryOpen) && editState != null) {
                EditHistorySheet(
                    record.plaintext,
                    record.recordedAt,
                    editState,
                    {
                        setEditHistoryOpen(editHistoryOpen, false)
                    },
                )
            }

            if (getInfoSheetOpen(infoSheetOpen)) {
                MessageInfoSheet(
                    item,
                    mine,
                    appState.displayName(record.sender),
                    appState.npub(record.sender),
                    {
                        setInfoSheetOpen(infoSheetOpen, false)
                    },
                    { value: String ->
                        clipboard.setText(AnnotatedString(value))
                        appState.present(R.string.copied)
                    },
                )
            }

            // The forward sheet needs forwardable text; it sends that text to the chosen groups
            // through the app state.
            if (getForwardSheetOpen(forwardSheetOpen) && forwardBody != null) {
                ForwardMessageSheet(
                    appState,
                    forwardBody,
                    record.groupIdHex,
                    {
                        setForwardSheetOpen(forwardSheetOpen, false)
                    },
                    { targetGroupIds: List<String> ->
                        appState.forwardText(targetGroupIds, forwardBody)
                    },
                )
            }

            if (getModeratorDeleteConfirmationOpen(moderatorDeleteConfirmationOpen)) {
                ConfirmDialog(
                    stringResource(
                        R.string.confirm_delete_member_message_title,
                        appState.displayName(record.sender),
                    ),
                    stringResource(R.string.confirm_delete_member_message_message),
                    stringResource(R.string.delete_for_everyone),
                    {
                        // Confirming goes through onDeleteForEveryoneConfirmed, which closes the
                        // dialog and checks permission again before deleting.
                        onDeleteForEveryoneConfirmed(
                            canDeleteForEveryone,
                            mine,
                            controller,
                            moderatorDeleteConfirmationOpen,
                            appState,
                            record,
                        )
                    },
                    {
                        setModeratorDeleteConfirmationOpen(moderatorDeleteConfirmationOpen, false)
                    },
                    true,
                )
            }

            // Reactions come from the controller's map for this message; the chip is hidden for
            // deleted messages.
            val reactions = controller.reactions[record.messageIdHex] ?: emptyList()
            if (reactions.isNotEmpty() && !deleted) {
                val chipPadding = if (mine) {
                    PaddingValues(end = 10.dp)
                } else {
                    PaddingValues(start = 10.dp)
                }
                Box(
                    modifier = Modifier
                        .align(if (mine) Alignment.End else Alignment.Start)
                        .padding(chipPadding)
                        // Pull the chip up so it overlaps the bubble's bottom edge.
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            // The reported height is reduced by the overlap and the content is
                            // placed that far higher. Example at density 2: a 28 px chip with a 12
                            // px overlap reports 16 px and draws 12 px up; a chip shorter than the
                            // overlap reports 0.
                            val overlap = 6.dp.roundToPx()
                            val height = (placeable.height - overlap).coerceAtLeast(0)
                            layout(placeable.width, height) {
                                placeOverlapped(placeable, overlap, this)
                            }
                        },
                ) {
                    ReactionSummaryChip(
                        reactions,
                        {
                            setReactionSheetOpen(reactionSheetOpen, true)
                        },
                    )
                }
            }

            if (getReactionSheetOpen(reactionSheetOpen)) {
                // Participants are recomputed when the projected reactions or the controller's
                // reaction list change.
                val participants = remember(record.messageIdHex, item.projected?.reactions, reactions) {
                    controller.reactionParticipantsFor(record.messageIdHex)
                }
                LaunchedEffect(participants.isEmpty()) {
                    // Once no participants are left the sheet flag is cleared; until the effect
                    // runs, nothing is drawn.
                    if (participants.isEmpty()) {
                        setReactionSheetOpen(reactionSheetOpen, false)
                    }
                }
                if (participants.isNotEmpty()) {
                    // Removing a reaction is offered only in read-write mode, and sends the
                    // reaction for that emoji as a mutation.
                    val onRemoveReaction: ((String) -> Unit)? = if (readOnly) {
                        null
                    } else {
                        { emoji: String ->
                            onReactionSelected(appState, controller, record, emoji)
                        }
                    }
                    ReactionDetailsSheet(
                        participants,
                        appState,
                        onRemoveReaction,
                        {
                            setReactionSheetOpen(reactionSheetOpen, false)
                        },
                    )
                }
            }
        }
    }
    if (selectionMode) {
        // The overlay matches the whole row box, including the avatar, so the entire row is the
        // tap target; tapping toggles only when the message can be batch selected.
        val selectionOverlayModifier = with(boxScope) { Modifier.matchParentSize() }
        Box(
            modifier = selectionOverlayModifier
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                    } else {
                        Color.Transparent
                    },
                )
                .semantics {
                    // The selected state is also exposed to accessibility, alongside the tint and
                    // check icon.
                    this.selected = selected
                }
                .clickable(enabled = batchSelectable, onClick = onToggleSelection),
        ) {
            if (selected) {
                Icon(
                    Icons.Default.CheckCircle,
                    stringResource(R.string.selected),
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 8.dp)
                        .size(24.dp),
                    MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Adds a labelled long-click action to the semantics of the message row.
 */
private fun addMessageActionsLongClick(
    messageActionsLabel: String,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPosition: MutableState<Offset?>,
    longPressWindowY: MutableState<Float?>,
    semanticsReceiver: SemanticsPropertyReceiver,
) {
    semanticsReceiver.onLongClick(label = messageActionsLabel) {
        openActionMenuFromAccessibility(onActionMenuOpenChange, longPressWindowPosition, longPressWindowY)
    }
}

/**
 * Clears both press values so the menu opens without a position, then returns true to report the
 * action as handled.
 */
private fun openActionMenuFromAccessibility(
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPosition: MutableState<Offset?>,
    longPressWindowY: MutableState<Float?>,
): Boolean {
    setLongPressWindowPosition(longPressWindowPosition, null)
    setLongPressWindowY(longPressWindowY, null)
    onActionMenuOpenChange(true)
    return true
}

private fun presentSenderProfile(
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    appState.presentProfile(appState.npub(record.sender))
}

/**
 * Opens the menu without a press point; both selection modes ignore the request.
 */
private fun openActionMenuWithoutPressPosition(
    selectionMode: Boolean,
    textSelectionMode: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPosition: MutableState<Offset?>,
    longPressWindowY: MutableState<Float?>,
) {
    if (!selectionMode && !textSelectionMode) {
        setLongPressWindowPosition(longPressWindowPosition, null)
        setLongPressWindowY(longPressWindowY, null)
        onActionMenuOpenChange(true)
    }
}

/**
 * Opens the [SharedLocation] as a Google Maps link in whichever app handles it.
 * Any failure while building or launching the intent is ignored.
 */
private fun openLocationInMaps(mapsContext: Context, location: SharedLocation) {
    runCatching {
        // Coordinates are formatted with formatCoordinate and placed in the query as
        // latitude,longitude.
        val lat = location.latitude.formatCoordinate()
        val lng = location.longitude.formatCoordinate()
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
        mapsContext.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://maps.google.com/maps?q=$lat,$lng"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Open the shared user's profile through [WhiteNoiseAppState.presentProfile].
 */
private fun presentSharedUserProfile(appState: WhiteNoiseAppState, user: SharedUser) {
    appState.presentProfile(user.npub)
}

/** Re-send a failed media upload from the bubble. */
private fun retryMediaUpload(appState: WhiteNoiseAppState, controller: ConversationController, item: TimelineMessage) {
    appState.launchMutation { controller.retryUpload(item) }
}

/** Run the media block's action for [item]. */
private fun applyMediaBlockAction(appState: WhiteNoiseAppState, controller: ConversationController, item: TimelineMessage) {
    appState.launchMutation { controller.applyMediaBlockAction(item) }
}

/**
 * The message footer: the timestamp, the send status for the user's own live messages, and the
 * edited label, which opens the edit history when an edit exists and text selection is off.
 */
@Composable
private fun MessageFooterContent(
    record: AppMessageRecordFfi,
    timestampColor: Color,
    mine: Boolean,
    deleted: Boolean,
    invalidated: Boolean,
    item: TimelineMessage,
    editedLabel: String?,
    editState: EditState?,
    textSelectionMode: Boolean,
    editHistoryOpen: MutableState<Boolean>,
) {
    val time = rememberedClockTime(record.recordedAt)
    // Send status appears only on the user's own live messages.
    val showStatus = mine && !deleted && !invalidated

    // onEditedTap is null when there is no edit state or selection is active, so the edited label
    // is not tappable then.
    MessageInlineFooter(
        time = time,
        timestampColor = timestampColor,
        showStatus = showStatus,
        status = item.status,
        editedLabel = editedLabel,
        onEditedTap = editHistoryOpen.takeIf { editState != null && !textSelectionMode }?.let { open -> { open.value = true } },
    )
}

/** Reads the last-line text layout kept in [lastLineLayoutDelegate]. */
private fun readLastLineLayout(
    lastLineLayoutDelegate: MutableState<TextLayoutResult?>,
): TextLayoutResult? {
    return lastLineLayoutDelegate.value
}

/**
 * Stores a new last-line layout; anything that read the holder recomposes because it is snapshot
 * state.
 */
private fun writeLastLineLayout(
    lastLineLayoutDelegate: MutableState<TextLayoutResult?>,
    newResult: TextLayoutResult,
) {
    lastLineLayoutDelegate.value = newResult
}

/** Reads the text layout of the full, untruncated body kept in [bodyFullLayoutDelegate]. */
private fun readBodyFullLayout(
    bodyFullLayoutDelegate: MutableState<TextLayoutResult?>,
): TextLayoutResult? {
    return bodyFullLayoutDelegate.value
}

/**
 * Stores the full-body layout that the overflow check reads.
 */
private fun writeBodyFullLayout(
    bodyFullLayoutDelegate: MutableState<TextLayoutResult?>,
    newResult: TextLayoutResult,
) {
    bodyFullLayoutDelegate.value = newResult
}

// Renders the bubble body as markdown or plain text, tracking its text layout so
// overflow, clipping and text selection can be handled.
@Composable
private fun MessageBubbleBody(
    renderMarkdownBody: Boolean,
    collapsible: Boolean,
    maxBodyHeightPx: Float,
    markdownOverflowsState: MutableState<Boolean>,
    collapseMarkdown: Boolean,
    maxBodyHeightDp: Float,
    plainTextOverflows: Boolean,
    bodyTextToRender: String,
    plainTextSelectionModifier: Modifier,
    lastLineLayoutState: MutableState<TextLayoutResult?>,
    plainTextLayoutTracker: SelectableTextLayoutTracker,
    textSelectionMode: Boolean,
    selectableTextLayouts: SnapshotStateMap<SelectableTextLayoutKey, SelectableTextLayout>,
    plainTextLayoutKey: SelectableTextLayoutKey,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    record: AppMessageRecordFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: (
        SelectableTextLayoutKey,
        SelectableTextLayout,
        TextLayoutResult?,
    ) -> Unit,
    markdownDocument: MarkdownDocumentFfi?,
) {
    // Overload taking the cap height as a Float in dp and a non-null layout key. Markdown here
    // reports overflow from the Box around it, and plain text either renders a clipped copy of the
    // body or the full body.
    if (renderMarkdownBody) {
        Box(
            modifier =
                Modifier
                    .onSizeChanged { size ->
                        if (collapsible && size.height > maxBodyHeightPx) {
                            // Unlike MarkdownBodyContent, the height is compared without
                            // half-pixel slack; the flag only goes from false to true.
                            markdownOverflowsState.value = true
                        }
                    }
                    .then(
                        if (collapseMarkdown) {
                            // maxBodyHeightDp is a dp count held as a Float, turned into Dp here.
                            Modifier.heightIn(max = maxBodyHeightDp.dp).clipToBounds()
                        } else {
                            Modifier
                        },
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Roster members and mention callbacks handed to the markdown renderer.
            val rosterMembers =
                remember(record.messageIdHex, controller.membersLoaded) {
                    // Null until the controller has loaded members, which makes isMentionMember
                    // null too, so the renderer gets no membership check before the roster exists.
                    if (controller.membersLoaded) controller.members else null
                }
            val isMentionMember =
                remember(appState, rosterMembers) {
                    rosterMembers?.let { members ->
                        { bech32: String -> appState.isRosterMember(bech32, members) }
                    }
                }
            val resolveMention =
                remember(appState) { { bech32: String -> appState.mentionDisplayName(bech32) } }
            val openMention =
                remember(appState) { { bech32: String -> appState.presentNostrProfile(bech32) } }
            // paintCustomBubbleColor is the inverse of the custom-color flag, and layout reports
            // go to selection only while selecting.
            MarkdownMessageBody(
                document = markdownDocument,
                resolveMentionDisplayName = resolveMention,
                isMentionMember = isMentionMember,
                onOpenMentionProfile = openMention,
                paintCustomBubbleColor = !customBubbleColorActive,
                onLastLineLayout =
                    remember(lastLineLayoutState) {
                        { result -> lastLineLayoutState.value = result }
                    },
                onTextLayoutResultReport =
                    if (textSelectionMode) {
                        selectableTextLayoutReporter
                    } else {
                        null
                    },
            )
        }
    } else if (plainTextOverflows) {
        // The !! relies on plainTextOverflows having been set from a non-null full layout.
        val bodyFullLayout = bodyFullLayoutState.value!!
        val clippedBodyText =
            remember(bodyTextToRender, bodyFullLayout) {
                // The last line index under the cap is the 18th line. With visibleEnd the cut drops
                // that line's trailing whitespace, so the clipped body keeps the first 18 lines of
                // the full layout.
                clippedMessageBodyText(
                    bodyText = bodyTextToRender,
                    lineEnd = bodyFullLayout.getLineEnd(MessageCollapsedMaxLines - 1, visibleEnd = true),
                )
            }
        Text(
            text = clippedBodyText,
            modifier = plainTextSelectionModifier,
            style = MaterialTheme.typography.bodyLarge,
            onTextLayout =
                remember(
                    lastLineLayoutState,
                    plainTextLayoutTracker,
                    textSelectionMode,
                    selectableTextLayouts,
                    plainTextLayoutKey,
                ) {
                    { result ->
                        lastLineLayoutState.value = result
                        // Every new layout goes into the tracker; registration for selection
                        // happens only when the mode is on and coordinates are known.
                        plainTextLayoutTracker.setLayoutResult(result)
                        reportPlainTextLayoutIfReady(
                            textSelectionMode = textSelectionMode,
                            plainTextLayoutTracker = plainTextLayoutTracker,
                            selectableTextLayouts = selectableTextLayouts,
                            plainTextLayoutKey = plainTextLayoutKey,
                        )
                    }
                },
        )
    } else {
        // Uncollapsed plain text writes both the last-line and the full-body layout on every
        // layout, which is what the overflow check reads.
        Text(
            text = bodyTextToRender,
            modifier = plainTextSelectionModifier,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = if (collapsible) MessageCollapsedMaxLines + 1 else Int.MAX_VALUE,
            onTextLayout =
                remember(
                    lastLineLayoutState,
                    bodyFullLayoutState,
                    plainTextLayoutTracker,
                    textSelectionMode,
                    selectableTextLayouts,
                    plainTextLayoutKey,
                ) {
                    { result ->
                        lastLineLayoutState.value = result
                        bodyFullLayoutState.value = result
                        plainTextLayoutTracker.setLayoutResult(result)
                        reportPlainTextLayoutIfReady(
                            textSelectionMode = textSelectionMode,
                            plainTextLayoutTracker = plainTextLayoutTracker,
                            selectableTextLayouts = selectableTextLayouts,
                            plainTextLayoutKey = plainTextLayoutKey,
                        )
                    }
                },
        )
    }
}

// In text selection mode the body gets its own clipboard and selection state.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubbleSelection(
    textSelectionMode: Boolean,
    textSelectionClipboard: Clipboard,
    messageBody: @Composable () -> Unit,
    messageTextSelectionState: SelectionState,
) {
    if (textSelectionMode) {
        // In selection mode the body's clipboard is replaced for the whole subtree, and the
        // selection action wraps the body with the given selection state.
        CompositionLocalProvider(LocalClipboard provides textSelectionClipboard) {
            ExpandedMessageTextSelectionAction(
                selectionState = messageTextSelectionState,
                content = messageBody,
            )
        }
    } else {
        messageBody()
    }
}

/**
 * Always closes the dialog; the delete launches only if deleting is still allowed and still needs
 * moderator confirmation, so if either changed while the dialog was open, confirming does nothing
 * more.
 */
private fun onDeleteForEveryoneConfirmed(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    moderatorDeleteConfirmationOpen.value = false
    if (canDeleteForEveryone && requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin)) {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

/**
 * Sends the given emoji for the record as a mutation; the reaction sheet uses it to remove a
 * reaction.
 */
private fun onReactionSelected(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    appState.launchMutation { controller.sendReaction(record, emoji) }
}

// An admin removing someone else's message has to confirm first.
fun requiresModeratorDeleteConfirmation(mine: Boolean, selfIsAdmin: Boolean): Boolean = !mine && selfIsAdmin

/**
 * lineEnd is clamped to 0 up to the length before the cut, then trailing whitespace is trimmed.
 * Example: "abc def\n" with lineEnd 20 gives "abc def"; lineEnd -3 gives an empty string.
 */
fun clippedMessageBodyText(bodyText: String, lineEnd: Int): String = bodyText.substring(0, lineEnd.coerceIn(0, bodyText.length)).trimEnd()

// Places the content shifted up by the overlap.
private fun placeOverlapped(placeable: Placeable, overlap: Int, scope: Placeable.PlacementScope) {
    // A negative y draws the content above its slot, into the space of the element before it.
    with(scope) { placeable.place(x = 0, y = -overlap) }
}

/**
 * Swipe detector as a reusable PointerInputEventHandler, with thresholds and clamping delegated to
 * ReplySwipe.
 */
private class MessageBubbleDragHandler(
    private val replySwipeThresholdPx: Float,
    private val swipeDragState: MutableState<Float>,
    private val readOnly: Boolean,
    private val controller: ConversationController,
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
            // A move is consumed only if it changed the offset or pointed rightward, so leftward
            // moves at rest pass on to other handlers such as the list.
            if (next != previous || dragAmount > 0f) change.consume()
            swipeDragState.value = next
        }
    }
}

/**
 * Long-press detector as a reusable PointerInputEventHandler that converts the press point to
 * window coordinates using the stored row origin.
 */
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
            // requireUnconsumed = false lets a down that another handler already consumed still
            // start a long press.
            val down = awaitFirstDown(requireUnconsumed = false)
            // A gesture that lifts or is cancelled before the long-press timeout yields null and
            // ends this gesture; the loop then waits for the next one.
            val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
            longPress.consume()

            val rowBounds = Offset(
                x = rowBoundsLeftPxState.value,
                y = rowBoundsTopPxState.value,
            )
            val positionInWindow = Offset(
                x = rowBounds.x + longPress.position.x,
                y = rowBounds.y + longPress.position.y,
            )
            longPressWindowPositionState.value = positionInWindow
            // The Y is copied from the position just stored, so both values always describe the
            // same press.
            longPressWindowYState.value = longPressWindowPositionState.value?.y
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onActionMenuOpenChange(true)
        }
    }
}

/**
 * Suspend function object that closes the reaction sheet when the captured participant list is
 * empty.
 */
private class ReactionSheetCloser(
    private val participants: List<ReactionParticipant>,
    private val reactionSheetOpenState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (participants.isEmpty()) {
            reactionSheetOpenState.value = false
        }
    }
}

/**
 * Function object that closes the customize dialog through closeCustomizeToReactionSheet.
 */
private class CloseCustomizeToReactionSheetAction(
    private val customizeReactionsOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeCustomizeToReactionSheet(customizeReactionsOpenState)
    }
}

/**
 * Orders indexed values by ascending index, the same order as sortedBy on the index.
 */
private class VisualMediaIndexComparator<T> : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int = compareValues(a.index, b.index)
}

/**
 * Same ascending-index order as VisualMediaIndexComparator, under a separate name.
 */
private class PendingVisualIndexComparator<T> : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int = compareValues(a.index, b.index)
}
