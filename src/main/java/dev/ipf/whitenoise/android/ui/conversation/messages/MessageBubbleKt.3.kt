package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.MarkdownMessageBody
import androidx.compose.runtime.snapshots.SnapshotStateMap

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
    selectableTextLayouts: SnapshotStateMap<SelectableTextLayoutKey, SelectableTextLayoutDetails>,
    plainTextLayoutKey: SelectableTextLayoutKey,
    bodyFullLayoutState: MutableState<TextLayoutResult?>,
    record: AppMessageRecordFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    customBubbleColorActive: Boolean,
    selectableTextLayoutReporter: (
        SelectableTextLayoutKey,
        SelectableTextLayoutDetails,
        TextLayoutResult?,
    ) -> Unit,
    markdownDocument: MarkdownDocumentFfi?,
) {
    if (renderMarkdownBody) {
        Box(
            modifier =
                Modifier
                    .onSizeChanged { size ->
                        if (collapsible && size.height > maxBodyHeightPx) {
                            // The flag is only ever set here, never cleared. A bubble seen taller
                            // than the limit once stays marked as overflowing.
                            markdownOverflowsState.value = true
                        }
                    }
                    .then(
                        if (collapseMarkdown) {
                            // heightIn alone would still let taller content draw past the bubble,
                            // so clipToBounds is needed to hide it.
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
                    // This stays null until members are loaded. Keying on membersLoaded recomputes
                    // it once loading finishes.
                    if (controller.membersLoaded) controller.members else null
                }
            // While the roster is null, no membership check is passed to the renderer.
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
                        // Layouts are reported for selection only in text selection mode.
                        selectableTextLayoutReporter
                    } else {
                        null
                    },
            )
        }
    } else if (plainTextOverflows) {
        // Assumes an earlier unclipped pass has already stored the full layout here (see the last
        // branch). If that state is still null, this throws.
        val bodyFullLayout = bodyFullLayoutState.value!!
        val clippedBodyText =
            remember(bodyTextToRender, bodyFullLayout) {
                // Line index 17 is the 18th line. With visibleEnd the cut drops that line's
                // trailing whitespace, so the clipped body keeps the first 18 lines of the full
                // layout.
                clippedMessageBodyText(
                    bodyText = bodyTextToRender,
                    lineEnd = bodyFullLayout.getLineEnd(17, visibleEnd = true),
                )
            }
        // The remember keys rebuild this callback whenever selection mode or the key changes, so
        // it never reports with a stale mode.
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
                        // The tracker must hold the new result before the report runs, so that the
                        // report sees the current layout.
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
        // When collapsible, this is capped at 19 lines. The layout stored below therefore never
        // covers more than 19 lines.
        Text(
            text = bodyTextToRender,
            modifier = plainTextSelectionModifier,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = if (collapsible) 19 else Int.MAX_VALUE,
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
                        // Only this branch records the full layout. The clipped branch never
                        // overwrites it, so the cut is always measured against the unclipped text
                        // rather than its own shortened output.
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
        // The selection content reads this clipboard instead of the surrounding one.
        CompositionLocalProvider(LocalClipboard provides textSelectionClipboard) {
            ExpandedMessageTextSelectionAction(
                selectionState = messageTextSelectionState,
                content = messageBody,
            )
        }
    } else {
        // Outside selection mode the body is shown without a selection wrapper.
        messageBody()
    }
}
