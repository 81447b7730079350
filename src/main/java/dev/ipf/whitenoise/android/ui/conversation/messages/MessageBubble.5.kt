package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import kotlin.math.ceil

/**
 * This line cap bounds both the plain text maxLines and the pixel height used to clip markdown.
 */
internal const val MessageCollapsedMaxLines = 18

private fun Modifier.plainBubbleTextGestures(
    textSelectionMode: Boolean,
    record: AppMessageRecordFfi,
    onDoubleTap: ((MessageActionContextState) -> Unit)?,
): Modifier {
    var result = this
    // Double-tap opens the message context menu only outside text selection mode. In selection
    // mode no double-tap handler is attached.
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
    selectableTextLayouts: SnapshotStateMap<SelectableTextLayoutKey, SelectableTextLayoutState>,
    plainTextLayoutKey: SelectableTextLayoutKey?,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    record: AppMessageRecordFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: @Composable (SelectableTextLayoutKey) -> Unit,
    markdownDocument: MarkdownDocumentFfi?,
) {
    if (renderMarkdownBody) {
        // Callers must pass a document whenever markdown rendering is requested. A null here
        // throws IllegalStateException.
        MarkdownContent(
            document = checkNotNull(markdownDocument),
            modifier = Modifier.padding(start = MessageBubbleHorizontalPadding, end = MessageBubbleHorizontalPadding, top = MessageBubbleTextBottomPadding, bottom = MessageBubbleTextBottomPadding)
                .bubbleScopedLongPressGestures()
                .then(if (collapseMarkdown) Modifier.heightIn(max = maxBodyHeightDp).clipToBounds() else Modifier)
                .onSizeChanged { size ->
                    if (collapsible && size.height.toFloat() > maxBodyHeightPx + 0.5f) {
                        markdownOverflowsState.value = true
                    }
                },
        )
        // The fade is drawn only over a clipped markdown body.
        if (collapseMarkdown) {
            ProgressiveFade()
        }
    } else {
        val plainTextStyle = MaterialTheme.typography.bodyLarge
        Box(
            modifier = Modifier.padding(
                    start = MessageBubbleHorizontalPadding,
                    end = MessageCollapseIndicatorTrailingPadding,
                    top = MessageBubbleTextBottomPadding,
                    bottom = MessageBubbleTextBottomPadding,
                )
                .then(if (collapsible) plainTextSelectionModifier else Modifier)
                .then(
                    if (plainTextOverflows) {
                        Modifier.heightIn(max = maxBodyHeightDp).clipToBounds()
                    } else {
                        Modifier
                    },
                ),
        ) {
            Text(
                text = bodyTextToRender,
                style = plainTextStyle,
                maxLines = if (plainTextOverflows) MessageCollapsedMaxLines else Int.MAX_VALUE,
                overflow = if (plainTextOverflows) TextOverflow.Ellipsis else TextOverflow.Clip,
                onTextLayout = { result ->
                    if (collapsible) {
                        lastLineLayoutState.value = result
                        // The tracker receives the new layout only while it holds a selection.
                        // Without one, its stored result is left unchanged.
                        plainTextLayoutTracker.takeIf { it.hasSelection }?.result = result
                    }
                    if (textSelectionMode) {
                        // A layout is registered for selection only in text selection mode and
                        // only when a key exists. The text and style are stored with it, together
                        // with the result.
                        plainTextLayoutKey?.let { key ->
                            selectableTextLayouts[key] = SelectableTextLayoutState(
                                text = bodyTextToRender,
                                result = result,
                                style = plainTextStyle,
                            )
                        }
                    }
                    if (collapsible && result.hasVisualOverflow) {
                        // The layout is kept only when it overflows, so a body that fits never
                        // enters the collapsed path.
                        bodyFullLayoutState.value = result
                    }
                },
                modifier = Modifier.bubbleScopedLongPressGestures()
                    .plainBubbleTextGestures(textSelectionMode, record, controller.onMessageDoubleTap),
            )
            plainTextLayoutKey?.let { key -> selectableTextLayoutReporter(key) }
        }
    }
    // The mention avatar row follows the body in both the markdown and plain branches. Its accent
    // color is dropped while a custom bubble color is active.
    MessageBubbleMentionAvatarRow(
        message = record,
        vault = appState.vault.value,
        accountPubkeyHex = appState.activeAccountPubkeyHex,
        monogramColor = MaterialTheme.colorScheme.onSurface,
        monogramAccentColor = if (customBubbleColorActive) null else MaterialTheme.colorScheme.primary,
        resolveBlossomData = appState::resolveBlossomData,
        resolveMentionParticipant = appState::resolveMentionParticipant,
    )
}

@Composable
private fun ReadMoreFooterContent(
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullViewState: MutableState<Boolean>,
) {
    Text(
        text = buildAnnotatedString {
            // The style pushed here must be popped after the link so it covers only the read-more
            // label.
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

@Composable
private fun SelectableBodyContent(
    textSelectionMode: Boolean,
    textSelectionClipboard: Clipboard?,
    messageBody: @Composable () -> Unit,
    messageTextSelectionState: SelectionState?,
) {
    // The selection container is used only when selection mode is on and a clipboard is available.
    // Otherwise the body is drawn without it.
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

@Composable
private fun ColumnScope.MessageBubbleBody(
    bodyTextToRender: String?,
    record: AppMessageRecordFfi,
    deleted: Boolean,
    invalidated: Boolean,
    density: Density,
    bubbleColumnMaxWidth: Float,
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
    selectableTextLayouts: SnapshotStateMap<SelectableTextLayoutKey, SelectableTextLayoutState>,
    plainTextLayoutKey: SelectableTextLayoutKey?,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: @Composable (SelectableTextLayoutKey) -> Unit,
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
        // Markdown is used only when the message is neither deleted nor invalidated, its document
        // has at least one block, and the body shown is the record's own plaintext. Any
        // substituted body falls back to plain text, so the document never renders in place of
        // different text.
        val renderMarkdownBody = !deleted && !invalidated && !markdownDocument.blocks.isEmpty() && bodyTextToRender == record.plaintext
        // The collapse height is the line cap times the bodyLarge line height in pixels. With a 24
        // px line height that is 18 × 24 = 432 px, which is about 164.6 dp at density 2.625.
        val maxBodyHeightPx = with(density) { MessageCollapsedMaxLines * MaterialTheme.typography.bodyLarge.lineHeight.toPx() }
        val maxBodyHeightDp = with(density) { maxBodyHeightPx.toDp() }
        // This flag is only ever set to true, inside onSizeChanged. It resets to false only when
        // the message id, the body text or the column width changes, because those keys create a
        // fresh state.
        val markdownOverflowsState = remember(record.messageIdHex, bodyTextToRender, bubbleColumnMaxWidth) { mutableStateOf(false) }
        val collapseMarkdown = renderMarkdownBody && collapsible && markdownOverflowsState.value
        // Plain text counts as overflowing only if a recorded full layout reports visual overflow
        // and has more lines than the cap. While no layout has been recorded, the body is shown
        // expanded.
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
        // A collapsed body puts the read-more link on the leading side of the footer row and the
        // inline footer on the trailing side.
        if (isCollapsed) {
            BubbleCollapsedFooterLayout(
                leading = readMoreFooter,
                trailing = inlineFooter,
                modifier = bodyModifier,
            ) {
                selectableMessageBody()
            }
        } else {
            // Gives the footer layout the right edge of the last text line, rounded up to whole
            // pixels (123.4 → 124). This value is null when no layout has been recorded or the
            // layout has no lines. Layouts are recorded only for collapsible bodies.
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
        Box(
            modifier = Modifier.align(if (mine) Alignment.End else Alignment.Start),
        ) {
            inlineFooter()
        }
    }
    // Retry and discard appear only for the user's own messages whose send failed. Both buttons
    // are disabled during text selection.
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
 * Chooses how to retry. A failed local file path resends the media from that file. A media
 * reference alone resends without a file. Anything else is retried as an ordinary message.
 */
private fun retryFailedSend(appState: WhiteNoiseAppState, controller: ConversationController, item: TimelineMessage) {
    when {
        // This branch requires the media reference, filename, media type, attachment JSON and
        // draft to all be present. Any missing one throws NullPointerException.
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
        // The same fields apart from the media reference must be present here too, and the file
        // path passed is null.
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
