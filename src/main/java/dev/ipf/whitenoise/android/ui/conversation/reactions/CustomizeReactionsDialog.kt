package dev.ipf.whitenoise.android.ui.conversation.reactions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.conversation.composer.CommonEmojis
import dev.ipf.whitenoise.android.ui.theme.Dimens

private const val MAX_QUICK_REACTIONS = 6

/** Choose up to six quick reactions, in the order picked, from [current] and the common emojis. */
@Composable
fun CustomizeReactionsDialog(
    current: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
    onReset: () -> Unit,
) {
    val chosen = remember(current) { current.toMutableStateList() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.customize_quick_reactions)) },
        text = {
            Column {
                Text(stringResource(R.string.quick_reactions_limit, MAX_QUICK_REACTIONS))
                (current + CommonEmojis).distinct().chunked(6).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        row.forEach { emoji ->
                            val picked = emoji in chosen
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(2.dp)
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(if (picked) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                    .semantics { selected = picked }
                                    .clickable {
                                        if (picked) chosen.remove(emoji) else if (chosen.size < MAX_QUICK_REACTIONS) chosen.add(emoji)
                                    },
                                contentAlignment = Alignment.Center,
                            ) { Text(emoji, fontSize = 22.sp) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(chosen.toList()) }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onReset, modifier = Modifier.padding(end = Dimens.spaceSm)) {
                Text(stringResource(R.string.reset))
            }
        },
    )
}
