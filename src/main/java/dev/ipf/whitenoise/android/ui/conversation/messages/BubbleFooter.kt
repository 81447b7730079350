package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.MessageStatus

/** Extra space beside a bubble's text, inside the bubble's own padding. */
val MessageBubbleHorizontalPadding = 2.dp

/** Space above and below a bubble's text. */
val MessageBubbleTextBottomPadding = 2.dp

/** Space after plain text, kept clear of the collapse fade's edge. */
val MessageCollapseIndicatorTrailingPadding = 4.dp

/** A shade under a clipped body that fades out, marking that the text goes on. */
@Composable
fun ProgressiveFade() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .background(Brush.verticalGradient(listOf(LocalContentColor.current.copy(alpha = 0.16f), Color.Transparent))),
    )
}

/**
 * Lays [content] out in a column and puts [trailing] after the last line when that line ends
 * [reservedTrailingWidth] px in and the footer still fits; otherwise below, at the end.
 */
@Composable
fun BubbleFooterLayout(
    trailing: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    reservedTrailingWidth: Int? = null,
    content: @Composable () -> Unit,
) {
    Layout(contents = listOf(content, trailing), modifier = modifier) { (bodyMeasurables, footerMeasurables), constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val body = bodyMeasurables.map { it.measure(loose) }
        val footer = footerMeasurables.map { it.measure(loose) }
        val bodyWidth = body.maxOfOrNull { it.width } ?: 0
        val bodyHeight = body.sumOf { it.height }
        val footerWidth = footer.maxOfOrNull { it.width } ?: 0
        val footerHeight = footer.maxOfOrNull { it.height } ?: 0
        // The text sits behind the body's start padding, so the gap covers that too.
        val lastLineEnd = reservedTrailingWidth?.plus((MessageBubbleHorizontalPadding + 6.dp).roundToPx())
        val inline = lastLineEnd != null && lastLineEnd + footerWidth <= constraints.maxWidth
        val width = if (inline) maxOf(bodyWidth, lastLineEnd!! + footerWidth) else maxOf(bodyWidth, footerWidth)
        val height = if (inline) maxOf(bodyHeight, footerHeight) else bodyHeight + footerHeight
        layout(width.coerceIn(constraints.minWidth, constraints.maxWidth), height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
            var y = 0
            body.forEach {
                it.placeRelative(0, y)
                y += it.height
            }
            val footerY = if (inline) height - footerHeight else bodyHeight
            footer.forEach { it.placeRelative(width - it.width, footerY) }
        }
    }
}

/** A collapsed body with [leading] (read more) and [trailing] (the footer) on one row under it. */
@Composable
fun BubbleCollapsedFooterLayout(
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        content()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            trailing()
        }
    }
}

/** Edited label, time and (for own messages) send status; the label opens the edit history. */
@Composable
fun MessageInlineFooter(
    time: String,
    timestampColor: Color,
    showStatus: Boolean,
    status: MessageStatus,
    editedLabel: String?,
    onEditedTap: (() -> Unit)?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (editedLabel != null) {
            Text(
                text = editedLabel,
                color = timestampColor,
                style = MaterialTheme.typography.labelSmall,
                modifier = if (onEditedTap != null) Modifier.clickable(role = Role.Button, onClick = onEditedTap) else Modifier,
            )
        }
        Text(text = time, color = timestampColor, style = MaterialTheme.typography.labelSmall)
        if (showStatus) {
            MessageStatusMark(status, timestampColor)
        }
    }
}

/** Time and, on own media, send status, in a dark pill at the media's bottom end. */
@Composable
fun BoxScope.MediaFooterOverlay(footerTime: String, mine: Boolean, status: MessageStatus) {
    Row(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(6.dp)
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = footerTime, color = Color.White, style = MaterialTheme.typography.labelSmall)
        if (mine) {
            MessageStatusMark(status, Color.White)
        }
    }
}

@Composable
private fun MessageStatusMark(status: MessageStatus, color: Color) {
    when (status) {
        MessageStatus.Sent -> Icon(Icons.Default.Done, stringResource(R.string.status_sent), Modifier.size(14.dp), color)
        MessageStatus.Failed -> Icon(
            Icons.Default.Warning,
            stringResource(R.string.status_failed),
            Modifier.size(14.dp),
            MaterialTheme.colorScheme.error,
        )
    }
}
