/*
 * Lists each reaction participant in a modal bottom sheet, one row per participant with a name on
 * the left and the emoji on the right. The user's own rows use the "you" string; other names come
 * from appState.displayName. A row is clickable only when it is the user's and onRemoveReaction is
 * non-null. A tap then passes that row's emoji to onRemoveReaction, and the sheet stays open.
 */
package dev.ipf.whitenoise.android.ui.conversation.reactions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ReactionParticipant
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.theme.Dimens

/** Who reacted with what; the user's own rows remove that reaction when [onRemoveReaction] is given. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReactionDetailsSheet(
    participants: List<ReactionParticipant>,
    appState: WhiteNoiseAppState,
    onRemoveReaction: ((String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            stringResource(R.string.reactions_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = Dimens.spaceLg),
        )
        participants.forEach { participant ->
            val removable = participant.mine && onRemoveReaction != null
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = removable) { onRemoveReaction?.invoke(participant.emoji) }
                    .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceMd),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the name column take the free width, pushing the emoji to the
                // row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (participant.mine) stringResource(R.string.you) else appState.displayName(participant.accountIdHex),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The hint appears only on rows a tap can act on.
                    if (removable) {
                        Text(
                            stringResource(R.string.tap_to_remove),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Text(participant.emoji, fontSize = 22.sp)
            }
        }
    }
}
