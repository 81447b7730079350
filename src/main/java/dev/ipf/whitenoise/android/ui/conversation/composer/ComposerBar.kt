/*
 * Renders the message input bar: an optional reply preview, an edit banner, a list of mention
 * suggestions, and the text field with a send button. The text lives in a ComposerTextState,
 * either the one the caller passes or one remembered here. Two LaunchedEffects seed that state:
 * from the draft when the conversation changes, and from the draft or the edit seed when editing
 * starts or ends. Every change goes through the `update` lambda, which reports text to
 * onDraftChange only when not editing. `send` trims the text and hands it to onSubmit, along with
 * a callback that clears the field.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.state.EnterKeyBehavior
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.theme.Dimens

/** The "@query" word that ends at the cursor: its start index and the query, or null. */
private fun mentionQueryAt(value: TextFieldValue): Pair<Int, String>? {
    // The selection start is clamped into [0, length] so that the substring calls below cannot go
    // out of range.
    val cursor = value.selection.start.coerceIn(0, value.text.length)
    // lastIndexOfAny gives -1 when there is no space or newline, so the word then starts at 0. For
    // "hi @al" with the cursor at 6, the last space is at 2, so start is 3.
    val start = value.text.substring(0, cursor).lastIndexOfAny(charArrayOf(' ', '\n')) + 1
    // This is only the part of the word before the cursor; text after the cursor is ignored.
    val word = value.text.substring(start, cursor)
    // Continuing the example, "@al" yields 3 to "al". A lone "@" yields an empty query, which
    // every candidate matches below.
    return if (word.startsWith("@")) start to word.drop(1) else null
}

/**
 * The message field with its send button, the reply and edit banners and the @-mention picker.
 * [onSubmit] gets the text and a callback that clears the field and the draft once the send is
 * accepted. Typing keeps the conversation's draft ([draft], [onDraftChange]) up to date, except
 * while editing ([editedMessageId]), when the field is seeded with [editingSeedText] and gets the
 * draft back once the edit ends.
 */
@Composable
fun ComposerBar(
    replyingTo: AppMessageRecordFfi?,
    messageTextCopy: MessageTextCopy,
    onCancelReply: () -> Unit,
    onSubmit: (String, () -> Unit) -> Unit,
    draft: String,
    onDraftChange: (String) -> Unit,
    conversationId: String,
    editedMessageId: String?,
    editingSeedText: String?,
    onCancelEdit: () -> Unit,
    appState: WhiteNoiseAppState,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    enterKeyBehavior: EnterKeyBehavior,
    composerTextState: ComposerTextState?,
) {
    // A caller-supplied state outlives this composable. The fallback is remembered and lives only
    // as long as this composition.
    val state = composerTextState ?: rememberComposerTextState()
    // Keyed on the conversation, so this runs on first composition and on each switch. The draft
    // fills only an empty field outside edit mode, so text already held in a shared state is kept.
    LaunchedEffect(conversationId) {
        if (state.text.isEmpty() && editedMessageId == null) state.setText(draft)
    }
    // The last seeded id is stored on the state itself, so a second composer sharing it does not
    // seed again. When the edit ends (null), the draft comes back. With a null seed text, the
    // field is left as is, but the id is still recorded.
    LaunchedEffect(editedMessageId) {
        if (editedMessageId != state.editedMessageId) {
            if (editedMessageId == null) state.setText(draft) else editingSeedText?.let(state::setText)
            state.editedMessageId = editedMessageId
        }
    }
    // Comparing text skips onDraftChange for cursor or selection-only changes.
    val update = { value: TextFieldValue ->
        val changed = value.text != state.text
        state.value = value
        if (changed && editedMessageId == null) onDraftChange(value.text)
    }
    // Whitespace-only input sends nothing. Clearing waits until onSubmit calls back. For an edit
    // the callback leaves the field alone; the effect above restores the draft once
    // editedMessageId turns null.
    val send = {
        val text = state.text.trim()
        if (text.isNotEmpty()) {
            onSubmit(text) {
                if (editedMessageId == null) {
                    state.setText("")
                    onDraftChange("")
                }
            }
        }
    }
    // This one flag drives both the soft keyboard's action button and the hardware Enter handling
    // below.
    val sendOnEnter = enterKeyBehavior == EnterKeyBehavior.Send
    // The mention query is recomputed from the current value on every recomposition, so the picker
    // follows the cursor.
    val mention = if (mentionPickerEnabled) mentionQueryAt(state.value) else null
    // A candidate matches on a case-insensitive substring of its display name or a
    // case-insensitive npub prefix. With no active mention, the list is empty.
    val matches = mention?.let { (_, query) ->
        mentionCandidates.filter {
            it.displayName.contains(query, ignoreCase = true) || it.npub.startsWith(query, ignoreCase = true)
        }
    }.orEmpty()

    Surface(color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.navigationBarsPadding().imePadding().padding(Dimens.spaceSm)) {
            if (replyingTo != null) {
                // The preview body comes from the conversation controller's replyDisplay for the
                // replied-to message, and its title uses senderTitleForReply.
                ReplyPreviewCard(
                    stringResource(R.string.replying_to, senderTitleForReply(replyingTo.sender, appState)),
                    false,
                    appState.controllerFor(conversationId).replyDisplay(replyingTo, messageTextCopy).body,
                    null,
                    {},
                    onCancelReply,
                    true,
                    appState::mentionDisplayName,
                    null,
                    null,
                    null,
                    Modifier.fillMaxWidth(),
                )
            }
            // The banner shows only while editing. Its close button just calls onCancelEdit; the
            // field changes only when editedMessageId comes back null.
            if (editedMessageId != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.editing_message),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f).padding(start = Dimens.spaceSm),
                    )
                    IconButton(onClick = onCancelEdit) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel_edit))
                    }
                }
            }
            // Each match is a clickable row that swaps the typed "@query" for a nostr reference.
            mention?.let { (start, query) ->
                matches.forEach { candidate ->
                    Text(
                        candidate.displayName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                val inserted = "nostr:${candidate.npub} "
                                // The range start until start + 1 + query.length is "@" plus the
                                // query, ending at the cursor. For "hi @al", the range 3..5 is
                                // replaced by "nostr:<npub> ".
                                val text = state.text.replaceRange(start, start + 1 + query.length, inserted)
                                // The cursor lands after the inserted text, whose trailing space
                                // ends the word, so the picker closes. Routing through update
                                // saves the draft.
                                update(TextFieldValue(text, TextRange(start + inserted.length)))
                            }
                            .padding(Dimens.spaceMd),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field grows up to six lines, then scrolls.
                OutlinedTextField(
                    value = state.value,
                    onValueChange = update,
                    placeholder = { Text(stringResource(R.string.composer_hint)) },
                    maxLines = 6,
                    keyboardOptions = KeyboardOptions(imeAction = if (sendOnEnter) ImeAction.Send else ImeAction.Default),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    modifier = Modifier
                        .weight(1f)
                        .onPreviewKeyEvent {
                            // Only Enter without Shift is taken, and only in send mode.
                            // Shift+Enter and every key in the other mode fall through and insert
                            // a newline as usual.
                            if (sendOnEnter && it.key == Key.Enter && !it.isShiftPressed) {
                                // Sending on KeyDown only keeps the matching KeyUp from sending
                                // twice, while both events are still consumed so no newline is
                                // typed.
                                if (it.type == KeyEventType.KeyDown) send()
                                true
                            } else {
                                false
                            }
                        },
                )
                // The button is disabled under the same blank check that send applies after
                // trimming.
                IconButton(onClick = send, enabled = state.text.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
                }
            }
        }
    }
}
