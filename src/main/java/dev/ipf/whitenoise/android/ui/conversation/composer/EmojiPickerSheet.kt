/*
 * Shows a reaction picker as a modal bottom sheet. It holds a fixed list of 32 emojis in an
 * 8-column grid, highlights the ones already on the message, and has a button to customize quick
 * reactions. EmojiGrid is the shared layout: it splits a list into rows and draws each emoji as a
 * circular clickable cell, whose background and selected semantics follow the `marked` predicate.
 * The sheet reports whether it was expanded when customize is tapped, and the caller can pass that
 * back as restoreExpanded to reopen it expanded.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import dev.ipf.whitenoise.android.ui.theme.Dimens

/** The emojis that the picker and the quick-reaction editor offer. */
internal val CommonEmojis = listOf(
    "👍", "❤️", "😂", "😮", "😢", "🙏", "🔥", "🎉",
    "👎", "😀", "😍", "🤔", "😅", "😎", "🥳", "😡",
    "👏", "🙌", "💯", "✅", "❌", "👀", "🤝", "💪",
    "😴", "🤯", "😇", "🤣", "😭", "🥰", "🚀", "⭐",
)

/** [emojis] in rows of [columns]; the [marked] ones sit on [markColor]. */
@Composable
internal fun EmojiGrid(
    emojis: List<String>,
    columns: Int,
    marked: (String) -> Boolean,
    markColor: Color,
    onClick: (String) -> Unit,
) {
    // `chunked` throws for a non-positive `columns`. The last row may be shorter, and weights
    // share out only its own width. With 10 emojis in 8 columns, the second row's two cells each
    // take half the width.
    emojis.chunked(columns).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth()) {
            row.forEach { emoji ->
                val isMarked = marked(emoji)
                // The `selected` semantics tells accessibility services a cell is marked, since
                // the background color alone does not.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(2.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (isMarked) markColor else Color.Transparent)
                        .semantics { selected = isMarked }
                        .clickable { onClick(emoji) },
                    contentAlignment = Alignment.Center,
                ) { Text(emoji, fontSize = 22.sp) }
            }
        }
    }
}

/**
 * Pick an emoji to react with. Emojis already on the message ([existingEmojis]) are marked.
 * The sheet opens expanded when [startExpanded] or [restoreExpanded] (returning from
 * customizing); [onCustomize] gets whether it was expanded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmojiPickerSheet(
    onDismiss: () -> Unit,
    onEmojiSelected: (String) -> Unit,
    startExpanded: Boolean,
    restoreExpanded: Boolean,
    existingEmojis: List<String>,
    onCustomize: (Boolean) -> Unit,
) {
    // Skipping the partial state makes the sheet open fully expanded whenever either flag is set.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = startExpanded || restoreExpanded)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceLg)) {
            // The 32 emojis fill four full rows of 8. An emoji is marked only when the exact same
            // string is in existingEmojis.
            EmojiGrid(CommonEmojis, 8, { it in existingEmojis }, MaterialTheme.colorScheme.secondaryContainer, onEmojiSelected)
            // The sheet state is read when tapped, so the caller gets the expansion the user
            // actually left it in.
            TextButton(
                onClick = { onCustomize(sheetState.currentValue == SheetValue.Expanded) },
                modifier = Modifier.padding(vertical = Dimens.spaceSm),
            ) { Text(stringResource(R.string.customize_quick_reactions)) }
        }
    }
}
