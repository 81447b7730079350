/*
 * Renders message media as placeholder cards instead of the media itself. Each bubble chooses a
 * size and passes the attachment's MIME type, file name and byte size to MediaPlaceholder.
 * MediaPlaceholder shows a localized kind label, the name and a readable size. Below a card,
 * UploadFooter adds upload status; it draws nothing unless uploading or failed. Long press on a
 * card goes to the caller's handler, and a plain tap does nothing.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.theme.Dimens
import java.util.Locale

// Encrypted media lives on servers that this build does not reach, so every bubble is a
// placeholder naming the attachment's kind, file name and size.

private fun formatSize(bytes: Long): String = when {
    // Zero or negative sizes give an empty string, which hides the size line.
    bytes <= 0 -> ""
    // Units are 1024-based. 1023 shows as "1023 B" and 1536 as "1.5 KB".
    bytes < 1024 -> "$bytes B"
    // Locale.ROOT keeps "." as the decimal mark whatever the device locale.
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/**
 * The label comes from a string resource, so it must be read during composition.
 */
@Composable
private fun kindLabel(mimeType: String): String = stringResource(
    when {
        // Prefixes are matched case-insensitively. Audio is labelled as a voice message, and any
        // other or empty type gets the generic file label.
        mimeType.startsWith("image/", ignoreCase = true) -> R.string.media_photo
        mimeType.startsWith("video/", ignoreCase = true) -> R.string.media_video
        mimeType.startsWith("audio/", ignoreCase = true) -> R.string.media_voice_message
        else -> R.string.media_file
    },
)

/**
 * combinedClickable is an experimental foundation API, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MediaPlaceholder(
    mimeType: String,
    fileName: String,
    sizeBytes: Long,
    mine: Boolean,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Own messages sit on primaryContainer, and others on surfaceVariant.
    val colors = MaterialTheme.colorScheme
    // The empty onClick means only the long press does anything.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (mine) colors.primaryContainer else colors.surfaceVariant)
            .combinedClickable(onClick = {}, onLongClick = onLongPress)
            .padding(Dimens.spaceMd),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(kindLabel(mimeType), style = MaterialTheme.typography.labelLarge)
        // A blank file name is left out rather than shown as an empty line.
        if (fileName.isNotBlank()) {
            Text(fileName, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The size line appears only when formatSize gives text, which needs a positive byte
        // count.
        formatSize(sizeBytes).takeIf { it.isNotEmpty() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** "Uploading…" while a send is in flight, or "Upload failed" with Retry when [onRetry] is given. */
@Composable
private fun UploadFooter(uploading: Boolean, failed: Boolean, onRetry: (() -> Unit)?) {
    // Returning early means the footer takes no space at all when neither flag is set.
    if (!uploading && !failed) return
    Row(modifier = Modifier.padding(top = Dimens.spaceXs)) {
        // If both flags are set, failed wins for both the label and the error color.
        Text(
            stringResource(if (failed) R.string.media_upload_failed else R.string.media_uploading),
            style = MaterialTheme.typography.labelSmall,
            color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Retry depends only on a callback being given, not on the flags, once the early return
        // has passed.
        if (onRetry != null) {
            TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
        }
    }
}

/**
 * This unpacks the attachment's fields for photos, videos and grid tiles.
 */
@Composable
private fun VisualPlaceholder(attachment: MediaAttachmentReferenceFfi, mine: Boolean, onLongPress: () -> Unit, modifier: Modifier) =
    MediaPlaceholder(attachment.mimeType, attachment.filename, attachment.sizeBytes, mine, onLongPress, modifier)

@Composable
fun MediaImageBubble(
    message: TimelineMessage,
    attachment: MediaAttachmentReferenceFfi,
    mediaIndex: Int,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onMediaLongPress: () -> Unit,
    showUploadStatusFooter: Boolean = false,
) {
    Column {
        // Photos use a fixed 220×160 dp card. Their footer can only show uploading, never failure
        // or Retry.
        VisualPlaceholder(attachment, mine, onMediaLongPress, Modifier.size(220.dp, 160.dp))
        UploadFooter(showUploadStatusFooter, false, null)
    }
}

@Composable
fun MediaVideoBubble(
    messageId: String,
    mediaIndex: Int,
    attachment: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onLongPress: () -> Unit,
    showUploadStatusFooter: Boolean = false,
    showFailedRetryFooter: Boolean = false,
    onRetryUpload: (() -> Unit)? = null,
) {
    Column {
        // Unlike photos, a video passes its failed flag and retry callback on to the footer.
        VisualPlaceholder(attachment, mine, onLongPress, Modifier.size(220.dp, 160.dp))
        UploadFooter(showUploadStatusFooter, showFailedRetryFooter, onRetryUpload)
    }
}

/** Two or more photos and videos, two to a row. */
@Composable
fun MediaVisualGridBubble(
    message: TimelineMessage,
    attachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onMediaLongPress: () -> Unit,
    showUploadStatusFooter: Boolean = false,
) {
    // The grid is fixed at 240 dp wide and laid out in pairs. Only the attachment value, not its
    // index, drives the layout.
    Column(modifier = Modifier.width(240.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        attachments.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                row.forEach { (_, attachment) ->
                    VisualPlaceholder(attachment, mine, onMediaLongPress, Modifier.weight(1f).height(120.dp))
                }
                // An odd last tile gets a spacer of equal weight, so it stays half-width. Three
                // attachments give rows [a, b] and [c, spacer].
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // One footer covers the whole grid, not each tile.
        UploadFooter(showUploadStatusFooter, false, null)
    }
}

/**
 * Voice messages have no upload footer, and their width is kept between 200 and 280 dp.
 */
@Composable
fun MediaVoiceBubble(
    messageId: String,
    mediaIndex: Int,
    attachment: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onMediaLongPress: () -> Unit,
) = MediaPlaceholder(
    attachment.mimeType, attachment.filename, attachment.sizeBytes, mine, onMediaLongPress,
    Modifier.widthIn(min = 200.dp, max = 280.dp),
)

/**
 * Files use the same width range as voice messages and also have no footer.
 */
@Composable
fun MediaFileBubble(
    messageId: String,
    mediaIndex: Int,
    attachment: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onMediaLongPress: () -> Unit,
) = MediaPlaceholder(
    attachment.mimeType, attachment.filename, attachment.sizeBytes, mine, onMediaLongPress,
    Modifier.widthIn(min = 200.dp, max = 280.dp),
)

/** The attachments of a send that has not produced media yet, with Retry once it failed. */
@Composable
fun MediaPendingPlaceholder(
    attachments: List<PendingAttachment>,
    isFailed: Boolean,
    onRetry: (() -> Unit)?,
) {
    // Each pending attachment is drawn as an own-message card with no long-press action.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        attachments.forEach {
            MediaPlaceholder(it.mediaType, it.fileName, it.sizeBytes, true, {}, Modifier.widthIn(min = 200.dp, max = 280.dp))
        }
        // Exactly one flag is true here, so this footer always shows either uploading or failed.
        UploadFooter(!isFailed, isFailed, onRetry)
    }
}
