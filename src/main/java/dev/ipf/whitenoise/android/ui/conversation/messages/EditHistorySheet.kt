/*
 * Shows a message's edit history in a modal bottom sheet: a title, then the original text with its
 * recorded time, then one entry per element of editState.history in that list's own order. Every
 * entry goes through EditHistoryEntry, which formats its time with rememberedClockTime, so the
 * original and the edits share one layout.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime

/** The original text of a message and each of its edits, oldest first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditHistorySheet(
    originalText: String,
    originalRecordedAt: ULong,
    editState: EditState,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Only this column scrolls, so a long history stays reachable inside the sheet.
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.edit_history), style = MaterialTheme.typography.titleMedium)
            // The original is always listed, even when history is empty, so the sheet never shows
            // a bare title.
            EditHistoryEntry(stringResource(R.string.edit_history_original), originalText, originalRecordedAt)
            editState.history.forEach { edit ->
                EditHistoryEntry(stringResource(R.string.edited), edit.text, edit.editedAt)
            }
        }
    }
}

@Composable
private fun EditHistoryEntry(label: String, text: String, at: ULong) {
    Column(Modifier.padding(vertical = 8.dp)) {
        // Label and time share one line joined by a middle dot, with the text below them.
        Text("$label · ${rememberedClockTime(at)}", style = MaterialTheme.typography.labelSmall)
        Text(text)
    }
}
