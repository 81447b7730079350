/*
 * Shows one message full screen in a dialog that spans the whole window. From top to bottom it has
 * a header with avatar, sender name and close button, then the body, a time line, action buttons,
 * and the caller's composer. Only the body scrolls, and it takes all leftover height, so the
 * header and the controls below stay fixed. Copy is always offered; each other action depends on
 * its can flag.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.ui.common.Avatar

/** A long message shown whole, with its actions and the [composer] at the bottom. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MessageFullScreenView(
    senderName: String,
    senderHex: String,
    avatarUrl: String?,
    body: String,
    time: String,
    showStatus: Boolean,
    status: MessageStatus,
    canReply: Boolean,
    canReact: Boolean,
    canHide: Boolean,
    canDelete: Boolean,
    onReply: () -> Unit,
    onReact: () -> Unit,
    onCopy: () -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    composer: @Composable () -> Unit,
) {
    // Without usePlatformDefaultWidth = false the Surface's fillMaxSize would be capped at the
    // dialog's default width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Positional arguments: name, entity id, 40.dp size, then the picture url.
                    Avatar(senderName, senderHex, 40.dp, avatarUrl)
                    Text(
                        senderName,
                        Modifier.weight(1f).padding(horizontal = 12.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                }
                // weight(1f) gives the body whatever height the other rows leave. The selection
                // container wraps the scrolling text, so any part can be selected and copied.
                SelectionContainer(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp)) {
                    Text(body, Modifier.verticalScroll(rememberScrollState()))
                }
                // With showStatus the line is the time, a middle dot, then the label from
                // messageStatusLabel; otherwise the time alone.
                Text(
                    if (showStatus) "$time · ${messageStatusLabel(status)}" else time,
                    style = MaterialTheme.typography.labelSmall,
                )
                // FlowRow moves buttons onto further lines when they do not fit the width.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (canReply) TextButton(onClick = onReply) { Text(stringResource(R.string.reply)) }
                    if (canReact) TextButton(onClick = onReact) { Text(stringResource(R.string.react)) }
                    TextButton(onClick = onCopy) { Text(stringResource(R.string.copy)) }
                    if (canHide) TextButton(onClick = onHide) { Text(stringResource(R.string.hide_for_me)) }
                    if (canDelete) TextButton(onClick = onDelete) { Text(stringResource(R.string.delete_for_everyone)) }
                }
                // The composer sits last, under the actions, so a reply can be typed while the
                // message stays open.
                composer()
            }
        }
    }
}
