package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.ui.theme.amoledDirectionalAccentColor

private const val MESSAGE_COLLAPSE_LINE_LIMIT = 18

@Composable
fun messageBubbleBorder(highlighted: Boolean, mine: Boolean, invalidated: Boolean = false): BorderStroke? {
    val directionalAccent = amoledDirectionalAccentColor(mine)
    return when {
        highlighted -> BorderStroke(2.dp, MaterialTheme.colorScheme.tertiary)
        // Order matters: a highlight border still shows on an invalidated bubble, but invalidation
        // hides the directional accent.
        invalidated -> null
        directionalAccent != null -> BorderStroke(2.dp, directionalAccent)
        else -> null
    }
}

@Composable
fun messageBubbleTimestampColor(invalidated: Boolean, mine: Boolean, deleted: Boolean): Color {
    val colorScheme = MaterialTheme.colorScheme
    val directionalAccent = amoledDirectionalAccentColor(mine)
    return when {
        // Invalidated wins over the directional accent, so the error color shows even when an
        // accent is set.
        invalidated -> colorScheme.onErrorContainer
        directionalAccent != null -> directionalAccent
        // A deleted own message falls back to onSurfaceVariant, like other messages.
        mine && !deleted -> colorScheme.onPrimaryContainer
        else -> colorScheme.onSurfaceVariant
    }
}

@Composable
fun MessageBubbleFrame(
    presentation: BubblePresentation,
    highlighted: Boolean,
    mine: Boolean,
    invalidated: Boolean,
    mentionedSelf: Boolean,
    mentionedYouLabel: String,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A mention of the current user gets a spoken label and a thin accent rail on the bubble's leading edge.
    val mentionModifier = if (mentionedSelf) {
        Modifier
            .semantics { contentDescription = mentionedYouLabel }
            .drawBehind {
                val w = 3.dp.toPx()
                val offsetPx = 4.dp.toPx()
                // The rail's height is never less than its width. At density 1 on a 10px-tall
                // bubble, 10 - 8 = 2 becomes 3px.
                drawRoundRect(
                    color = presentation.mentionAccentArgb.colorFromArgb(),
                    topLeft = Offset(offsetPx, offsetPx),
                    size = Size(w, (size.height - offsetPx * 2).coerceAtLeast(w)),
                    cornerRadius = CornerRadius(w / 2f, w / 2f),
                )
            }
    } else {
        Modifier
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = presentation.backgroundArgb.colorFromArgb(),
        contentColor = presentation.contentArgb.colorFromArgb(),
        tonalElevation = if (mine) 1.dp else 0.dp,
        shadowElevation = 0.dp,
        border = messageBubbleBorder(
            highlighted = highlighted,
            mine = mine,
            invalidated = invalidated,
        ),
    ) {
        // The mention modifier comes before padding, so the rail is drawn over the padded area
        // rather than inside it.
        Column(
            modifier = mentionModifier
                .then(contentModifier)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

@Composable
fun rememberMessageMediaReferences(
    tags: List<MessageTagFfi>,
    messageIdHex: String,
    perMessageMediaReferences: List<MediaAttachmentReferenceFfi>?,
): List<MediaAttachmentReferenceFfi> {
    // Keyed on all three inputs, so a change to any of them rebuilds the list.
    return remember(tags, messageIdHex, perMessageMediaReferences) {
        // The tags are parsed only when the per-message list is null. An empty list is returned as
        // is.
        perMessageMediaReferences ?: MediaReferenceParser.parseAllImetaTags(tags)
    }
}
