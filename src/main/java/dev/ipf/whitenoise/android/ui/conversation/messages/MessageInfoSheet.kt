/*
 * Lists one message's details in a modal bottom sheet: sender name, sender npub, message id, sent
 * time and, for own messages, the status. Rows go through InfoRow, which makes a row tappable only
 * when it is given an onClick. The npub and id rows pass one that hands the value to onCopyValue.
 * messageStatusLabel maps a status to its string and is shared with the full-screen view.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime

/** Sender, ids, time and (for own messages) status of one message; tapping an id copies it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageInfoSheet(
    item: TimelineMessage,
    mine: Boolean,
    senderName: String,
    senderNpub: String,
    onDismiss: () -> Unit,
    onCopyValue: (String) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.message_info), style = MaterialTheme.typography.titleMedium)
            InfoRow(stringResource(R.string.message_sender), senderName)
            InfoRow(stringResource(R.string.message_sender_npub), senderNpub) { onCopyValue(senderNpub) }
            InfoRow(stringResource(R.string.message_id), item.record.messageIdHex) {
                onCopyValue(item.record.messageIdHex)
            }
            // recordedAt goes through rememberedClockTime, the same formatter the edit history
            // sheet uses.
            InfoRow(stringResource(R.string.message_sent), rememberedClockTime(item.record.recordedAt))
            if (mine) InfoRow(stringResource(R.string.message_status), messageStatusLabel(item.status))
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    // With no onClick the plain Modifier leaves the row inert, so name, time and status ignore
    // taps.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Column(clickable.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(value)
    }
}

@Composable
internal fun messageStatusLabel(status: MessageStatus): String = stringResource(
    when (status) {
        MessageStatus.Sent -> R.string.status_sent
        MessageStatus.Failed -> R.string.status_failed
    },
)
