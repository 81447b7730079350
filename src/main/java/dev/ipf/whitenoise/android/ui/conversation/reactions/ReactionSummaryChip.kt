/*
 * Draws a message's reaction tally as one tappable rounded chip. The emoji and count pairs are
 * joined into a single text, and the chip turns the primary-container colour when any entry is
 * marked as the user's own. Taps go straight to the caller's handler.
 */
package dev.ipf.whitenoise.android.ui.conversation.reactions

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.core.EmojiReactionCount

/** "👍 2 ❤️ 1": a message's reactions with their counts, tinted when one of them is the user's. */
@Composable
fun ReactionSummaryChip(reactions: List<EmojiReactionCount>, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // An empty list still draws a chip, with empty text and the surface-variant colour.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = if (reactions.any { it.mine }) colors.primaryContainer else colors.surfaceVariant,
        shadowElevation = 1.dp,
    ) {
        Text(
            reactions.joinToString(" ") { "${it.emoji} ${it.count}" },
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
