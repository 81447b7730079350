package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiPickerSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.CustomizeReactionsDialog
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionDetailsSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionSummaryChip
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.isOwnReplySender
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import kotlin.math.roundToInt

@Composable
internal fun `MessageBubble$lambda$63`(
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
    selectableTextLayouts: SnapshotStateMap<Any, TextLayoutResult>,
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
    selectableTextLayoutReporter: (Any, TextLayoutResult, LayoutCoordinates?) -> Unit,
    textSelectionClipboard: Clipboard,
    messageTextSelectionState: SelectionState,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<Any>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
    boxScope: BoxWithConstraintsScope,
) {
    // The group takes 95% of the available width, so a 400dp box gives 380dp.
    val messageGroupMaxWidth = boxScope.maxWidth * 0.95f
    val avatarColumnWidth = if (showSenderAvatar) 40.dp else 0.dp
    // With an avatar, 40dp is reserved for the 32dp avatar plus the 8dp spacer. The column never
    // drops below 120dp: on a 100dp box, 95 - 40 = 55dp is raised to 120dp.
    val bubbleColumnMaxWidth = (messageGroupMaxWidth - avatarColumnWidth).coerceAtLeast(120.dp)

    // Swipe-to-reply is installed only when replying is possible and no selection mode owns the
    // gestures. Otherwise a plain Modifier adds no drag handling.
    val rowPointerModifier = if (!deleted && !readOnly && !selectionMode && !textSelectionMode) {
        // Keying on the message id and both pixel limits restarts the detector when any of them
        // change, so a drag is never measured against stale limits.
        Modifier.pointerInput(record.messageIdHex, replySwipeThresholdPx, maxSwipeOffsetPx) {
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (swipeDrag.value >= replySwipeThresholdPx) {
                        // A reply starts only if the drag is released at or past the threshold.
                        // The offset is reset to 0 on every release or cancel, so the bubble
                        // always returns to rest.
                        `MessageBubble$beginReply`(readOnly, controller, record, onActionMenuOpenChange)
                    }
                    swipeDrag.value = 0f
                },
                onDragCancel = {
                    swipeDrag.value = 0f
                },
            ) { change, dragAmount ->
                change.consume()
                // Drags are clamped to 0..maxSwipeOffsetPx, so leftward movement never shifts the
                // bubble and a long pull stops at the maximum. For example, with a threshold of 60
                // and a max of 90, two +50 deltas leave 90, and releasing there begins a reply.
                swipeDrag.value = (swipeDrag.value + dragAmount).coerceIn(0f, maxSwipeOffsetPx)
            }
        }
    } else {
        Modifier
    }
    // Unlike the swipe, the long press does not check readOnly, so the action menu still opens in
    // read-only conversations. readOnly disables individual actions below instead.
    val messagePressModifier = if (!deleted && !selectionMode && !textSelectionMode) {
        Modifier.pointerInput(record.messageIdHex) {
            // The press position is local to the row. Adding the row's window origin, captured in
            // onGloballyPositioned, turns it into a window position. A row at (0, 500) pressed at
            // (120, 30) gives (120, 530).
            detectTapGestures(
                onLongPress = { position ->
                    val windowPosition = Offset(
                        rowBoundsLeftPx.value + position.x,
                        rowBoundsTopPx.value + position.y,
                    )
                    `MessageBubble$lambda$3`(longPressWindowPosition, windowPosition)
                    `MessageBubble$lambda$6`(longPressWindowY, windowPosition.y)
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    onActionMenuOpenChange(true)
                },
            )
        }
    } else {
        Modifier
    }
    val messageActionSemanticsModifier = if (!deleted && !selectionMode && !textSelectionMode) {
        Modifier.semantics {
            `MessageBubble$lambda$63$2$0`(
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
                val bounds = coordinates.boundsInWindow()
                // Row bounds are refreshed on every placement, so the long-press conversion uses
                // the row's current window position after the list scrolls.
                `MessageBubble$lambda$9`(rowBoundsLeftPx, bounds.left)
                `MessageBubble$lambda$12`(rowBoundsTopPx, bounds.top)
            },
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (showSenderAvatar) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(enabled = !textSelectionMode) {
                        `MessageBubble$lambda$63$4$0$0`(appState, record)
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
            // Each bucket keeps the reference's index in mediaReferences, so categories can be
            // merged back into their original order later.
            val imageMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    MediaReferenceParser.isImageMedia(reference)
                }.toList()
            }
            val audioMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    MediaReferenceParser.isAudioMedia(reference)
                }.toList()
            }
            val videoMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    MediaReferenceParser.isVideoMedia(reference)
                }.toList()
            }
            // Files are everything that is not image, audio or video, so every reference lands in
            // exactly one bucket.
            val fileMedia = remember(mediaReferences) {
                mediaReferences.withIndex().filter { (_, reference) ->
                    !MediaReferenceParser.isImageMedia(reference) &&
                        !MediaReferenceParser.isAudioMedia(reference) &&
                        !MediaReferenceParser.isVideoMedia(reference)
                }.toList()
            }
            // The token is the second value of the first tag whose first value is
            // "_media_pending". A tag holding only the marker yields null through getOrNull.
            val pendingMediaToken = remember(record.tags) {
                record.tags
                    .firstOrNull { tag -> tag.values.firstOrNull() == "_media_pending" }
                    ?.values
                    ?.getOrNull(1)
            }
            // Images and videos are interleaved back into message order. References [video@0,
            // file@1, image@2] give visual media at indices 0 and 2.
            val visualMedia = remember(imageMedia, videoMedia) {
                (imageMedia + videoMedia).sortedBy { it.index }
            }
            // This is true only for exactly one image or video with blank text. Edited text takes
            // precedence over the original plaintext.
            val captionlessSingleVisual = !deleted &&
                !invalidated &&
                visualMedia.size == 1 &&
                (editState?.latestText ?: record.plaintext).isBlank()
            val hasMedia = imageMedia.isNotEmpty() ||
                audioMedia.isNotEmpty() ||
                videoMedia.isNotEmpty() ||
                fileMedia.isNotEmpty()
            // A contact card is detected by MIME type or a .vcf file name, both case-insensitive.
            // Only the first match is used.
            val vcardMedia = remember(fileMedia) {
                fileMedia.firstOrNull { (_, reference) ->
                    reference.mediaType.equals("text/vcard", ignoreCase = true) ||
                        reference.fileName.endsWith(".vcf", ignoreCase = true)
                }
            }
            val latestText = editState?.latestText ?: record.plaintext
            // The contact is parsed only when a vCard attachment exists, so plain text never
            // becomes a contact card.
            val sharedContact = remember(vcardMedia, latestText, deleted, invalidated) {
                if (vcardMedia != null && !deleted && !invalidated) {
                    parseSharedContactFromText(latestText)
                } else {
                    null
                }
            }
            // Locations and shared users are parsed only from kind 9 messages without attachments.
            // The same gate is used for both.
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
            // The list is read outside `remember` and used as its key, so a changed pending list
            // discards the cached value. The remembered block then reads the list again for this
            // message.
            val currentPendingAttachments = controller.pendingAttachmentsList(record.messageIdHex)
            val pendingAttachments = remember(record.messageIdHex, currentPendingAttachments) {
                controller.pendingAttachmentsList(record.messageIdHex)
            }
            // Pending attachments are bucketed by case-insensitive MIME prefix while keeping their
            // indices. A type such as "application/pdf" falls into none of these buckets.
            val pendingAudioAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { (_, attachment) ->
                    attachment.mediaType.startsWith("audio/", ignoreCase = true)
                }.toList()
            }
            val pendingVideoAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { (_, attachment) ->
                    attachment.mediaType.startsWith("video/", ignoreCase = true)
                }.toList()
            }
            val pendingImageAttachments = remember(pendingAttachments) {
                pendingAttachments.withIndex().filter { (_, attachment) ->
                    attachment.mediaType.startsWith("image/", ignoreCase = true)
                }.toList()
            }
            val pendingVisualAttachments = remember(pendingImageAttachments, pendingVideoAttachments) {
                (pendingImageAttachments + pendingVideoAttachments).sortedBy { it.index }
            }
            // Placeholder references so attachments still uploading render like received media.
            val pendingVisualReferences = remember(record.messageIdHex, pendingVisualAttachments) {
                // Only the file name, media type, dimensions and thumbhash come from the
                // attachment. The other fields are empty or zero, and each placeholder keeps its
                // attachment index.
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
                            0uL,
                            attachment.dim,
                            attachment.thumbhash,
                        ),
                    )
                }
            }
            // A pending visual counts as single only while no received media exists yet.
            val singlePendingVisual = !deleted && !invalidated && !hasMedia && pendingVisualReferences.size == 1
            // This is true when a pending token exists but nothing can be previewed: no received
            // media, and no pending audio or visual attachment.
            val pendingOnly = !deleted &&
                !invalidated &&
                !hasMedia &&
                pendingAudioAttachments.isEmpty() &&
                pendingVisualReferences.isEmpty() &&
                pendingMediaToken != null
            // When true, the header, reply preview and attachments sit outside a bubble. A shared
            // contact implies vCard media, so hasMedia already covers it.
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
            // This clears the stored position the same way the accessibility path does. It does
            // nothing in either selection mode.
            val openActionMenu = {
                `MessageBubble$lambda$63$4$2$17$0`(
                    selectionMode,
                    textSelectionMode,
                    onActionMenuOpenChange,
                    longPressWindowPosition,
                    longPressWindowY,
                )
            }
            val attachmentContent: @Composable ColumnScope.() -> Unit = {
                `MessageBubble$lambda$63$4$2$18`(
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
                    this,
                )
            }
            // Body text is null when a shared card replaces the text, or when media is pending and
            // none has arrived. With media, the text is a caption shown only when non-blank.
            // Deleted or invalidated messages always show displayedBody.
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
            // Without body text, the meta row uses onSurfaceVariant instead of the bubble content
            // color.
            val bodyTextColor = if (bodyText != null) bubbleContentColor else colorScheme.onSurfaceVariant
            // Text selection is left when there is no body text to select. The effect is keyed on
            // both values, so it rechecks whenever either changes.
            LaunchedEffect(textSelectionMode, bodyText) {
                if (textSelectionMode && bodyText == null) {
                    onTextSelectionModeChange(false)
                }
            }
            // The edited label applies only to kind 9 messages that are neither deleted nor
            // invalidated. A count of 1 uses the plain label, and 2 or more uses the counted one.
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
                `MessageBubble$lambda$63$4$2$21`(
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
            // The layout cache is reset when the message or its text changes.
            val bodyTextLayout = remember(record.messageIdHex, bodyText) {
                mutableStateOf<TextLayoutResult?>(null)
            }
            // The collapsed layout is also keyed on width, because line breaks depend on the
            // available width.
            val collapsedBodyTextLayout = remember(record.messageIdHex, bodyText, bubbleColumnMaxWidth) {
                mutableStateOf<TextLayoutResult?>(null)
            }
            // Collapsing is off during text selection so the whole text can be selected.
            val collapseBody = collapseLongMessages && !deleted && !invalidated && !textSelectionMode
            val readMoreLabel = stringResource(R.string.message_read_more)
            val readMoreStyle = SpanStyle(color = bubbleContentColor, fontWeight = FontWeight.Bold)
            val bodyContent: @Composable ColumnScope.() -> Unit = {
                `MessageBubble$lambda$63$4$2$28`(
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
                    this,
                )
            }
            val senderHeader: @Composable (Boolean) -> Unit = { insideBubble ->
                `MessageBubble$lambda$63$4$2$29`(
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
            val replyPreview: @Composable (Boolean) -> Unit = { insideBubble ->
                if (replyDisplay != null) {
                    // Tinting applies only inside a custom-colored bubble. It uses a transparent
                    // background and the bubble's content color.
                    val tinted = insideBubble && customBubbleColorActive
                    val profileRevision = appState.profileRevisionForCompose
                    // The resolver is rebuilt when the profile revision changes, so mention names
                    // follow profile updates.
                    val resolveMention = remember(appState, profileRevision) {
                        { bech32: String -> appState.mentionDisplayName(bech32) }
                    }
                    ReplyPreviewCard(
                        senderTitleForReply(replyDisplay.sender, appState),
                        isOwnReplySender(replyDisplay.sender, appState),
                        replyDisplay.body,
                        replyDisplay.mediaKind,
                        {
                            // Taps on the reply preview are ignored during text selection.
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
            // In stack layout, only the text gets a bubble frame. Without text, bodyContent is
            // laid out bare.
            if (showsAttachmentStack) {
                Column(
                    modifier = Modifier.offset {
                        // The offset is applied in the layout phase through the lambda form, so
                        // frames of the swipe animation move the column without recomposing it.
                        // The value is rounded because IntOffset holds whole pixels, so 12.6px
                        // becomes 13.
                        IntOffset(`MessageBubble$lambda$16`(animatedSwipeOffset).roundToInt(), 0)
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
                // The swipe offset comes before the selection-bounds modifier, so the bounds move
                // with the bubble.
                MessageBubbleFrame(
                    bubblePresentation,
                    highlighted,
                    mine,
                    invalidated,
                    mentionedSelf,
                    mentionedYouLabel,
                    Modifier
                        .offset {
                            IntOffset(`MessageBubble$lambda$16`(animatedSwipeOffset).roundToInt(), 0)
                        }
                        .then(textSelectionBoundsModifier),
                    if (replyDisplay != null) Modifier.width(IntrinsicSize.Max) else Modifier,
                ) {
                    senderHeader(true)
                    replyPreview(true)
                    bodyContent()
                }
            }

            // The menu stays hidden for deleted messages and in both selection modes, even if the
            // open flag is set.
            val actionMenuVisible = isActionMenuOpen && !deleted && !selectionMode && !textSelectionMode
            // Reply needs a non-blank id. Edit additionally requires an own kind 9 message.
            val canReply = !readOnly && !record.messageIdHex.isBlank() && !deleted
            val canEdit = !readOnly && mine && record.kind == 9uL && !record.messageIdHex.isBlank() && !deleted
            // Arguments are positional; the flags and callbacks must stay in the order
            // MessageActionMenu declares.
            MessageActionMenu(
                actionMenuVisible,
                `MessageBubble$lambda$5`(longPressWindowY),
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
                    `MessageBubble$reactWithEmoji`(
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
                    `MessageBubble$lambda$35`(emojiPickerOpen, true)
                },
                {
                    `MessageBubble$beginReply`(readOnly, controller, record, onActionMenuOpenChange)
                },
                {
                    // Editing clears any pending reply, so the composer is never replying and
                    // editing at once.
                    onActionMenuOpenChange(false)
                    controller.replyingTo = null
                    controller.editingMessageId = record.messageIdHex
                },
                {
                    if (forwardBody != null) {
                        onActionMenuOpenChange(false)
                        `MessageBubble$lambda$44`(forwardSheetOpen, true)
                    }
                },
                {
                    onActionMenuOpenChange(false)
                    onToggleSelection()
                },
                {
                    onActionMenuOpenChange(false)
                    // The seeded flag is reset so the new selection session starts unseeded.
                    textSelectionSeeded.value = false
                    onTextSelectionModeChange(true)
                },
                {
                    // Copy uses displayedBody, not bodyText, so the copied text can differ from
                    // the shown caption.
                    clipboard.setText(AnnotatedString(displayedBody))
                    appState.present(R.string.copied)
                    onActionMenuOpenChange(false)
                },
                {
                    onActionMenuOpenChange(false)
                    `MessageBubble$lambda$41`(infoSheetOpen, true)
                },
                {
                    `MessageBubble$lambda$63$4$2$45$0`(onActionMenuOpenChange, controller, record)
                },
                {
                    onActionMenuOpenChange(false)
                    `MessageBubble$requestDeleteForEveryone`(
                        canDeleteForEveryone,
                        mine,
                        controller,
                        moderatorDeleteConfirmationOpen,
                        appState,
                        record,
                    )
                },
            )

            if (`MessageBubble$lambda$37`(expandedFullView)) {
                val groupIdHex = controller.group.groupIdHex
                // The message being edited is looked up in the loaded timeline. The result is null
                // if it is not present.
                val editingRecord = controller.editingMessageId?.let { editingMessageId ->
                    controller.timeline.firstOrNull { message ->
                        message.record.messageIdHex == editingMessageId
                    }?.record
                }
                // Reply and react in full view also require the composer gate to be COMPOSER.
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
                            `MessageBubble$beginReply`(readOnly, controller, record, onActionMenuOpenChange)
                        }
                    },
                    {
                        if (canReplyInFullView) {
                            // Full view is closed before the emoji picker opens.
                            `MessageBubble$lambda$38`(expandedFullView, false)
                            `MessageBubble$lambda$35`(emojiPickerOpen, true)
                        }
                    },
                    {
                        clipboard.setText(AnnotatedString(displayedBody))
                        appState.present(R.string.copied)
                        onActionMenuOpenChange(false)
                    },
                    {
                        `MessageBubble$lambda$63$4$2$51$0`(readOnly, controller, record, expandedFullView)
                    },
                    {
                        `MessageBubble$lambda$63$4$2$52$0`(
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
                        `MessageBubble$lambda$38`(expandedFullView, false)
                    },
                ) {
                    `MessageBubble$lambda$63$4$2$54`(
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

            // The picker never shows in read-only mode, even if its flag is set.
            if (`MessageBubble$lambda$34`(emojiPickerOpen) && !readOnly) {
                val restoreExpanded = `MessageBubble$lambda$55`(restoreReactionPickerExpanded)
                // Emojis already reacted with come from the projected reactions, or an empty list
                // without a projection.
                val existingEmojis = (item.projected?.reactions?.byEmoji ?: emptyList()).map { it.emoji }
                EmojiPickerSheet(
                    {
                        `MessageBubble$lambda$56`(restoreReactionPickerExpanded, false)
                        `MessageBubble$lambda$35`(emojiPickerOpen, false)
                    },
                    { emoji: String ->
                        `MessageBubble$lambda$56`(restoreReactionPickerExpanded, false)
                        `MessageBubble$lambda$35`(emojiPickerOpen, false)
                        `MessageBubble$reactWithEmoji`(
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
                        `MessageBubble$lambda$56`(restoreReactionPickerExpanded, wasExpanded)
                        `MessageBubble$lambda$53`(customizeReactionsOpen, true)
                    },
                )
            }

            if (`MessageBubble$lambda$52`(customizeReactionsOpen)) {
                CustomizeReactionsDialog(
                    quickReactionEmojis,
                    {
                        `MessageBubble$lambda$63$4$2$closeCustomizeToReactionSheet`(customizeReactionsOpen)
                    },
                    { choices: List<String> ->
                        onQuickReactionsSave(choices)
                        `MessageBubble$lambda$63$4$2$closeCustomizeToReactionSheet`(customizeReactionsOpen)
                    },
                    onQuickReactionsReset,
                )
            }

            // Edit history requires an edit state even when its flag is set.
            if (`MessageBubble$lambda$46`(editHistoryOpen) && editState != null) {
                EditHistorySheet(
                    record.plaintext,
                    record.recordedAt,
                    editState,
                    {
                        `MessageBubble$lambda$47`(editHistoryOpen, false)
                    },
                )
            }

            if (`MessageBubble$lambda$40`(infoSheetOpen)) {
                MessageInfoSheet(
                    item,
                    mine,
                    appState.displayName(record.sender),
                    appState.npub(record.sender),
                    {
                        `MessageBubble$lambda$41`(infoSheetOpen, false)
                    },
                    { value: String ->
                        clipboard.setText(AnnotatedString(value))
                        appState.present(R.string.copied)
                    },
                )
            }

            // Forwarding needs a forward body. The sheet stays closed while it is null.
            if (`MessageBubble$lambda$43`(forwardSheetOpen) && forwardBody != null) {
                ForwardMessageSheet(
                    appState,
                    forwardBody,
                    record.groupIdHex,
                    {
                        `MessageBubble$lambda$44`(forwardSheetOpen, false)
                    },
                    { targetGroupIds: List<String> ->
                        appState.forwardText(targetGroupIds, forwardBody)
                    },
                )
            }

            if (`MessageBubble$lambda$58`(moderatorDeleteConfirmationOpen)) {
                ConfirmDialog(
                    stringResource(
                        R.string.confirm_delete_member_message_title,
                        appState.displayName(record.sender),
                    ),
                    stringResource(R.string.confirm_delete_member_message_message),
                    stringResource(R.string.delete_for_everyone),
                    {
                        `MessageBubble$lambda$63$4$2$66$0`(
                            canDeleteForEveryone,
                            mine,
                            controller,
                            moderatorDeleteConfirmationOpen,
                            appState,
                            record,
                        )
                    },
                    {
                        `MessageBubble$lambda$59`(moderatorDeleteConfirmationOpen, false)
                    },
                    true,
                )
            }

            val reactions = controller.reactions[record.messageIdHex] ?: emptyList()
            // The reaction chip is hidden on deleted messages.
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
                            // The reported height is 6dp shorter than the chip, floored at 0. A
                            // 28dp chip reserves 22dp.
                            val overlap = 6.dp.roundToPx()
                            val height = (placeable.height - overlap).coerceAtLeast(0)
                            layout(placeable.width, height) {
                                `MessageBubble$lambda$63$4$2$68$0$0`(placeable, overlap, this)
                            }
                        },
                ) {
                    ReactionSummaryChip(
                        reactions,
                        {
                            `MessageBubble$lambda$50`(reactionSheetOpen, true)
                        },
                    )
                }
            }

            if (`MessageBubble$lambda$49`(reactionSheetOpen)) {
                // Participants are recomputed whenever the projected or stored reactions change.
                val participants = remember(record.messageIdHex, item.projected?.reactions, reactions) {
                    controller.reactionParticipantsFor(record.messageIdHex)
                }
                // The effect is keyed on emptiness, so it runs on the transition and closes the
                // sheet when the last participant is removed.
                LaunchedEffect(participants.isEmpty()) {
                    if (participants.isEmpty()) {
                        `MessageBubble$lambda$50`(reactionSheetOpen, false)
                    }
                }
                if (participants.isNotEmpty()) {
                    // In read-only mode no remove callback is passed.
                    val onRemoveReaction: ((String) -> Unit)? = if (readOnly) {
                        null
                    } else {
                        { emoji: String ->
                            `MessageBubble$lambda$63$4$2$72$0`(appState, controller, record, emoji)
                        }
                    }
                    ReactionDetailsSheet(
                        participants,
                        appState,
                        onRemoveReaction,
                        {
                            `MessageBubble$lambda$50`(reactionSheetOpen, false)
                        },
                    )
                }
            }
        }
    }
    if (selectionMode) {
        // The overlay covers the whole parent box and takes taps. Taps toggle selection only when
        // the message is batch-selectable.
        val selectionOverlayModifier = with(boxScope) { Modifier.matchParentSize() }
        Box(
            modifier = selectionOverlayModifier
                .background(
                    if (selected) {
                        // Selected rows get the primary color at 14% alpha.
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                    } else {
                        Color.Transparent
                    },
                )
                .semantics {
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

private fun `MessageBubble$lambda$63$2$0`(
    messageActionsLabel: String,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPosition: MutableState<Offset?>,
    longPressWindowY: MutableState<Float?>,
    semanticsReceiver: SemanticsPropertyReceiver,
) {
    semanticsReceiver.onLongClick(label = messageActionsLabel) {
        `MessageBubble$lambda$63$2$0$0`(onActionMenuOpenChange, longPressWindowPosition, longPressWindowY)
    }
}

/**
 * A semantics long-click has no touch point. The stored window position and Y are cleared to null,
 * so coordinates from an earlier touch press are not reused. Returning true reports the action as
 * handled.
 */
private fun `MessageBubble$lambda$63$2$0$0`(
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPosition: MutableState<Offset?>,
    longPressWindowY: MutableState<Float?>,
): Boolean {
    `MessageBubble$lambda$3`(longPressWindowPosition, null)
    `MessageBubble$lambda$6`(longPressWindowY, null)
    onActionMenuOpenChange(true)
    return true
}

private fun `MessageBubble$lambda$63$4$0$0`(
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // Tapping the avatar opens the sender's profile by npub.
    appState.presentProfile(appState.npub(record.sender))
}

private fun `MessageBubble$lambda$63$4$2$17$0`(
    selectionMode: Boolean,
    textSelectionMode: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowPosition: MutableState<Offset?>,
    longPressWindowY: MutableState<Float?>,
) {
    if (!selectionMode && !textSelectionMode) {
        `MessageBubble$lambda$3`(longPressWindowPosition, null)
        `MessageBubble$lambda$6`(longPressWindowY, null)
        onActionMenuOpenChange(true)
    }
}
