package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.state.AppMemberReadModel
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.InvitePreviewActionBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.RemovedMemberComposerNotice

fun closeCustomizeToReactionSheet(customizeReactionsOpen: MutableState<Boolean>) {
  customizeReactionsOpen.value = false
}

@Composable
private fun SelectableMessageBody(
  messageTextSelectionState: SelectionState,
  messageBody: @Composable () -> Unit,
) {
  SelectionContainer(state = messageTextSelectionState) {
    messageBody()
  }
}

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
        // This only ever expands the message; nothing here collapses it again.
        expandedFullView.value = true
      }
    },
  ),
)
}

private fun retryMessage(
  appState: WhiteNoiseAppState,
  controller: ConversationController,
  item: TimelineMessage,
) {
  // The retry runs through launchMutation rather than calling the controller directly.
  appState.launchMutation {
    controller.retrySend(item)
  }
}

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
        bubbleContentColor
      } else {
        colorScheme.onSurfaceVariant
      },
      style = MaterialTheme.typography.labelMedium,
      modifier = run {
        // Disabled during text selection, so taps and long presses on the name do not compete with
        // selecting text.
        val selectionCombinedModifier = Modifier.combinedClickable(
          enabled = !textSelectionMode,
          onLongClick = remember(deleted, selectionMode, textSelectionMode, longPressWindowPosition, onActionMenuOpenChange) {
          {
            // The flags are re-checked inside the handler because the remembered lambda can
            // outlive a recomposition. Deleted messages and either selection mode get no action
            // menu.
            if (!deleted && !selectionMode && !textSelectionMode) {
              // Both stored long-press coordinates are cleared first, so the menu does not open at
              // a position left over from an earlier press.
              longPressWindowPosition.value = null
              longPressWindowY.value = null
              onActionMenuOpenChange(true)
            }
          }
        },
        onClick = remember(appState, record) {
          {
            appState.presentProfile(appState.npub(record.sender))
          }
        },
      )
        selectionCombinedModifier
      },
    )
  }
}

private fun hideMessageFromActionMenu(
  onActionMenuOpenChange: (Boolean) -> Unit,
  controller: ConversationController,
  record: AppMessageRecordFfi,
) {
  // The menu is closed before the hide runs, so it does not stay open for a message that is no
  // longer shown.
  onActionMenuOpenChange(false)
  controller.hideMessageForMe(record.messageIdHex)
}

private fun hideMessageFromExpandedView(
  readOnly: Boolean,
  controller: ConversationController,
  record: AppMessageRecordFfi,
  expandedFullView: MutableState<Boolean>,
) {
  // In read-only mode this does nothing. Otherwise the expanded view is closed before the message
  // is hidden.
  if (!readOnly) {
    expandedFullView.value = false
    controller.hideMessageForMe(record.messageIdHex)
  }
}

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
  // Both flags must hold. The expanded view is closed before the delete request, so a confirmation
  // dialog opened by the request is not shown over it.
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

@Composable
private fun MessageComposerSection(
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
  mentionCandidates: List<AppMemberReadModel>,
  mentionPickerEnabled: Boolean,
  composerTextState: ComposerTextState?,
) {
  when (composerGate) {
    // While the gate is undecided, this keeps a 64dp slot above the navigation bar and keyboard
    // insets where the composer or notice will appear.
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
    // In read-only mode the COMPOSER gate renders nothing.
    ComposerGate.COMPOSER -> if (!readOnly) {
    val replyingTo = controller.replyingTo
    val draft = appState.draftFor(groupIdHex)
    val editingMessageId = controller.editingMessageId
    // This is null when no message is being edited, so the composer gets no seed text.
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
