/*
 * Edits the list of quick reaction emojis in an alert dialog. The picks start as a copy of current
 * and change with each tap in the grid. Save hands a copy of the picks to onSave. Reset puts
 * current back into the picks and calls onReset. Neither button calls onDismiss here.
 */
package dev.ipf.whitenoise.android.ui.conversation.reactions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.conversation.composer.CommonEmojis
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiGrid
import dev.ipf.whitenoise.android.ui.theme.Dimens

/**
 * The cap on picks, also passed into the limit text.
 */
private const val MAX_QUICK_REACTIONS = 6

/** Choose up to six quick reactions, in the order picked, from [current] and the common emojis. */
@Composable
fun CustomizeReactionsDialog(
    current: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
    onReset: () -> Unit,
) {
    // Keyed on current, so a new list from the caller drops unsaved picks and starts over from it.
    val chosen = remember(current) { current.toMutableStateList() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.customize_quick_reactions)) },
        text = {
            Column {
                Text(stringResource(R.string.quick_reactions_limit, MAX_QUICK_REACTIONS))
                // The grid offers current first, then the common emojis, with duplicates removed.
                // A tap on a picked emoji removes it; any other emoji is appended only below the
                // cap, so with six picked a seventh tap does nothing.
                EmojiGrid((current + CommonEmojis).distinct(), 6, { it in chosen }, MaterialTheme.colorScheme.primaryContainer) { emoji ->
                    if (emoji in chosen) chosen.remove(emoji) else if (chosen.size < MAX_QUICK_REACTIONS) chosen.add(emoji)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(chosen.toList()) }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    // Resetting to defaults that are already current changes no state, so the
                    // picks are put back here too.
                    chosen.clear()
                    chosen.addAll(current)
                    onReset()
                },
                modifier = Modifier.padding(end = Dimens.spaceSm),
            ) {
                Text(stringResource(R.string.reset))
            }
        },
    )
}
