/*
 * Lets the user pick chats to forward a message body to, in a modal bottom sheet. The chats are
 * appState.chatListItems minus the one whose groupIdHex equals currentGroupIdHex. Picked ids
 * collect in a remembered snapshot list in tap order. The button hands a copy of that list to
 * onForward and then calls onDismiss. The chat list scrolls on its own, so the preview and the
 * button stay in view.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/** Picks other chats to send [forwardBody] to; the current chat is not offered. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardMessageSheet(
    appState: WhiteNoiseAppState,
    forwardBody: String,
    currentGroupIdHex: String,
    onDismiss: () -> Unit,
    onForward: (List<String>) -> Unit,
) {
    // A snapshot list, so the row checks and the button's enabled state recompose on each add or
    // remove; remembered without keys, so picks survive recomposition but not leaving composition.
    val selected = remember { mutableStateListOf<String>() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.forward_message), style = MaterialTheme.typography.titleMedium)
            Text(
                forwardBody,
                Modifier.padding(vertical = 8.dp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            // weight with fill = false lets the list shrink to its content yet never push the
            // button off the sheet.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                appState.chatListItems.filter { it.group.groupIdHex != currentGroupIdHex }.forEach { chat ->
                    val id = chat.group.groupIdHex
                    // The whole row toggles; add runs only when the row was off, so each id is
                    // held at most once.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .toggleable(id in selected) { on -> if (on) selected.add(id) else selected.remove(id) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null, so the checkbox only shows state and the row's
                        // toggleable takes the tap without a double toggle.
                        Checkbox(checked = id in selected, onCheckedChange = null)
                        Text(chat.group.name, Modifier.padding(start = 8.dp))
                    }
                }
            }
            // Disabled while nothing is picked, so onForward never receives an empty list; toList
            // copies the picks before the sheet is dismissed.
            Button(
                onClick = {
                    onForward(selected.toList())
                    onDismiss()
                },
                enabled = selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text(stringResource(R.string.forward)) }
        }
    }
}
