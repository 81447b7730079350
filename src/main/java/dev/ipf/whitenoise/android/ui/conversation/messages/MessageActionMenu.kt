/*
 * Draws a message's long-press menu as a DropdownMenu hung from a zero-size Box, with quick
 * reaction emojis first and then text items. Each can flag decides whether the reaction row or its
 * item appears, and message info is always shown. The Box records its window top on each layout,
 * and that value turns the long-press y into a downward offset. No item calls onDismiss itself, so
 * closing after a choice is up to the caller through visible.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R

/**
 * The long-press menu of a message: quick reactions, then the actions the flags allow.
 * [anchorY] is the long-press point in window pixels; null places the menu under the bubble.
 * [mine] needs no handling: the anchor sits on the bubble's own side, and the menu keeps on screen.
 */
@Composable
fun MessageActionMenu(
    visible: Boolean,
    anchorY: Float?,
    mine: Boolean,
    canReact: Boolean,
    canHide: Boolean,
    canReply: Boolean,
    canDeleteForEveryone: Boolean,
    canEdit: Boolean,
    canForward: Boolean,
    canSelect: Boolean,
    canCopy: Boolean,
    canSelectText: Boolean,
    quickReactionEmojis: List<String>,
    onDismiss: () -> Unit,
    onQuickReaction: (String) -> Unit,
    onMoreReactions: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onSelect: () -> Unit,
    onSelectText: () -> Unit,
    onCopy: () -> Unit,
    onInfo: () -> Unit,
    onHide: () -> Unit,
    onDeleteForEveryone: () -> Unit,
) {
    // Window y of the Box, starting at 0, so offsets are measured from the window top until the
    // first layout reports.
    var boxTopPx by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // A zero-size anchor; the menu drops from it, shifted up to the long-press point when known.
    Box(Modifier.onGloballyPositioned { boxTopPx = it.positionInWindow().y }) {
        // Pixels are converted with the current density: anchorY 900, box top 600 and density 2
        // give 150.dp down. A null anchorY gives 0.dp, so the menu opens at the box.
        val offsetY = anchorY?.let { with(density) { (it - boxTopPx).toDp() } } ?: 0.dp
        DropdownMenu(
            expanded = visible,
            onDismissRequest = onDismiss,
            offset = DpOffset(0.dp, offsetY),
        ) {
            // Emojis appear in the order given, then a "+" that opens the full picker.
            if (canReact) {
                val moreLabel = stringResource(R.string.more_reactions)
                Row(Modifier.padding(horizontal = 8.dp)) {
                    quickReactionEmojis.forEach { emoji ->
                        Text(
                            emoji,
                            Modifier.clickable { onQuickReaction(emoji) }.padding(8.dp),
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                    // The "+" carries the more-reactions label for screen readers, since the
                    // symbol alone says little.
                    Text(
                        "+",
                        Modifier
                            .semantics { contentDescription = moreLabel }
                            .clickable(onClick = onMoreReactions)
                            .padding(8.dp),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            // Takes a string resource id and draws nothing when show is false, so each action
            // below stays one line.
            @Composable
            fun item(show: Boolean, label: Int, onClick: () -> Unit) {
                if (show) DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = onClick)
            }
            // Items appear in this order; message info passes true, so the menu has at least one
            // item even when every flag is false.
            item(canReply, R.string.reply, onReply)
            item(canEdit, R.string.edit, onEdit)
            item(canForward, R.string.forward, onForward)
            item(canSelect, R.string.select, onSelect)
            item(canSelectText, R.string.select_text, onSelectText)
            item(canCopy, R.string.copy, onCopy)
            item(true, R.string.message_info, onInfo)
            item(canHide, R.string.hide_for_me, onHide)
            item(canDeleteForEveryone, R.string.delete_for_everyone, onDeleteForEveryone)
        }
    }
}
