package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.media.MediaFileBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaImageBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaPendingPlaceholder
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVideoBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVisualGridBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVoiceBubble
import dev.ipf.whitenoise.android.ui.conversation.share.ContactMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.LocationMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.UserMessageBubble

// Message content block: shared location, contact and user bubbles, then visual, audio,
// file and pending media, and the pending placeholder.
@Composable
private fun ColumnScope.MessageBubbleContent(
    sharedLocation: SharedLocation?,
    sharedContact: SharedContact?,
    sharedUser: SharedUser?,
    appState: WhiteNoiseAppState,
    mediaDeleted: Boolean,
    mediaInvalidated: Boolean,
    visualAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    item: TimelineMessage,
    controller: ConversationController,
    mine: Boolean,
    onMediaLongPress: () -> Unit,
    audioAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    fileAttachments: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    anyConfirmedMedia: Boolean,
    pendingAudio: List<IndexedValue<PendingAttachment>>,
    pendingVisualRefs: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    showPendingPlaceholder: Boolean,
    record: AppMessageRecordFfi,
    bubbleMediaFooter: Boolean,
) {
    // Shared location bubble.
    if (sharedLocation != null) {
        // The context is read during composition because the click lambda runs outside it and
        // cannot read composition locals.
        val shareContext = LocalContext.current
        LocationMessageBubble(
            location = sharedLocation,
            onViewInMaps = { shareLocationAction(shareContext, sharedLocation) },
        )
    }

    // Shared contact card.
    if (sharedContact != null) {
        ContactMessageBubble(contact = sharedContact)
    }

    // Shared user row.
    if (sharedUser != null) {
        UserMessageBubble(
            user = sharedUser,
            onOpenProfile = { shareUserAction(appState, sharedUser) },
        )
    }

    // Deleted or invalidated media suppresses every attachment bubble below, both confirmed and
    // pending. The pending placeholder further down is gated only by showPendingPlaceholder.
    if (!mediaDeleted && !mediaInvalidated && visualAttachments.isNotEmpty()) {
        // Exactly one visual attachment gets a standalone bubble. Two or more share a grid, which
        // draws no separate footer overlay here.
        if (visualAttachments.size == 1) {
            val indexed = visualAttachments.first()
            // TopStart stacking lets the footer overlay draw over the media bubble inside the same
            // Box.
            Box(contentAlignment = Alignment.TopStart) {
                // MediaReferenceParser decides video versus image. Anything not recognised as
                // video falls through to the image bubble.
                if (MediaReferenceParser.isVideoMedia(indexed.value)) {
                    MediaVideoBubble(
                        messageId = record.messageIdHex,
                        mediaIndex = indexed.index,
                        attachment = indexed.value,
                        controller = controller,
                        appState = appState,
                        mine = mine,
                        onLongPress = onMediaLongPress,
                    )
                } else {
                    MediaImageBubble(
                        message = item,
                        attachment = indexed.value,
                        mediaIndex = indexed.index,
                        controller = controller,
                        appState = appState,
                        mine = mine,
                        onMediaLongPress = onMediaLongPress,
                    )
                }
                // The footer overlay is optional for confirmed media and is controlled by the
                // caller through bubbleMediaFooter.
                if (bubbleMediaFooter) {
                    MediaFooterOverlay(
                        footerTime = rememberedClockTime(record.recordedAt),
                        mine = mine,
                        status = item.status,
                    )
                }
            }
        } else {
            MediaVisualGridBubble(
                message = item,
                attachments = visualAttachments,
                controller = controller,
                appState = appState,
                mine = mine,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    if (!mediaDeleted && !mediaInvalidated && audioAttachments.isNotEmpty()) {
        audioAttachments.forEach { indexed ->
            MediaVoiceBubble(
                messageId = record.messageIdHex,
                mediaIndex = indexed.index,
                attachment = indexed.value,
                controller = controller,
                appState = appState,
                mine = mine,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    if (!mediaDeleted && !mediaInvalidated && fileAttachments.isNotEmpty()) {
        fileAttachments.forEach { indexed ->
            MediaFileBubble(
                messageId = record.messageIdHex,
                mediaIndex = indexed.index,
                attachment = indexed.value,
                controller = controller,
                appState = appState,
                mine = mine,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    // Pending uploads are shown only until the message has confirmed media.
    if (!mediaDeleted && !mediaInvalidated && !anyConfirmedMedia && pendingAudio.isNotEmpty()) {
        // Destructuring IndexedValue keeps the attachment's original index, so mediaIndex matches
        // its position in the message rather than its position in this filtered list.
        pendingAudio.forEach { (mediaIndex, pA) ->
            val audioPlaceholder = remember(record.messageIdHex, mediaIndex, pA) {
                // This placeholder reference for an audio upload still in progress carries only
                // the pending file's name and media type. It has no versions, url, key material or
                // size. It is remembered per message id, index and pending attachment, so
                // recomposition reuses the same object while those stay equal.
                MediaAttachmentReferenceFfi(
                    versions = emptyList(),
                    url = "",
                    algorithm = "",
                    nonce = "",
                    filename = pA.fileName,
                    mimeType = pA.mediaType,
                    scheme = "encrypted-media-v1",
                    sizeBytes = 0L,
                    blurhash = null,
                    dimensions = null,
                    uploadMetadata = null,
                )
            }
            // A pending upload always renders as the sender's own (mine = true), whatever the mine
            // parameter says.
            MediaVoiceBubble(
                messageId = record.messageIdHex,
                mediaIndex = mediaIndex,
                attachment = audioPlaceholder,
                controller = controller,
                appState = appState,
                mine = true,
                onMediaLongPress = onMediaLongPress,
            )
        }
    }
    if (!mediaDeleted && !mediaInvalidated && !anyConfirmedMedia && pendingVisualRefs.isNotEmpty()) {
        // A failed send swaps the upload-progress footer for a retry footer. Only the video bubble
        // receives the retry callback here.
        val uploadFailed = item.status == MessageStatus.Failed
        val retryUpload = { retryUploadAction(appState, controller, item) }
        // Pending visuals use the same single-versus-grid split as confirmed ones.
        if (pendingVisualRefs.size == 1) {
            val indexed = pendingVisualRefs.first()
            Box(contentAlignment = Alignment.TopStart) {
                if (MediaReferenceParser.isVideoMedia(indexed.value)) {
                    MediaVideoBubble(
                        messageId = record.messageIdHex,
                        mediaIndex = indexed.index,
                        attachment = indexed.value,
                        controller = controller,
                        appState = appState,
                        mine = true,
                        onLongPress = onMediaLongPress,
                        showUploadStatusFooter = !uploadFailed,
                        showFailedRetryFooter = uploadFailed,
                        onRetryUpload = if (uploadFailed) retryUpload else null,
                    )
                } else {
                    MediaImageBubble(
                        message = item,
                        attachment = indexed.value,
                        mediaIndex = indexed.index,
                        controller = controller,
                        appState = appState,
                        mine = true,
                        onMediaLongPress = onMediaLongPress,
                        showUploadStatusFooter = !uploadFailed,
                    )
                }
                // A single pending visual always gets the footer overlay. A confirmed one gets it
                // only when bubbleMediaFooter is set.
                MediaFooterOverlay(
                    footerTime = rememberedClockTime(record.recordedAt),
                    mine = true,
                    status = item.status,
                )
            }
        } else {
            MediaVisualGridBubble(
                message = item,
                attachments = pendingVisualRefs,
                controller = controller,
                appState = appState,
                mine = true,
                onMediaLongPress = onMediaLongPress,
                showUploadStatusFooter = !uploadFailed,
            )
        }
    }
    if (showPendingPlaceholder) {
        // The pending list is looked up from the controller by message id on each composition of
        // this branch.
        val pending = controller.pendingAttachmentsList(record.messageIdHex)
        MediaPendingPlaceholder(
            attachments = pending,
            isFailed = item.status == MessageStatus.Failed,
            onRetry = if (mine && item.status == MessageStatus.Failed) {
                { pendingPlaceholderAction(appState, controller, item) }
            } else {
                null
            },
        )
    }

}
