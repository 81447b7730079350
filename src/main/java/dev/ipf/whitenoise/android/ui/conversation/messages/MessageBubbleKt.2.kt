package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.formatCoordinate

/**
 * Opens the [SharedLocation] as a Google Maps link in whichever app handles it.
 * Any failure while building or launching the intent is ignored.
 */
private fun openLocationInMaps(mapsContext: Context, location: SharedLocation) {
    runCatching {
        val lat = location.latitude.formatCoordinate()
        val lng = location.longitude.formatCoordinate()
        // FLAG_ACTIVITY_NEW_TASK is needed because mapsContext may not be an Activity, and
        // starting an activity from a non-Activity context without it throws. The surrounding
        // runCatching also absorbs the error when no installed app handles the link.
        mapsContext.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://maps.google.com/maps?q=$lat,$lng"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Open the shared contact's profile through [WhiteNoiseAppState.presentProfile].
 */
private fun presentSharedUserProfile(appState: WhiteNoiseAppState, user: SharedUser) {
    appState.presentProfile(user.npub)
}

/** Re-send a failed media upload from the bubble. */
private fun retryMediaUpload(appState: WhiteNoiseAppState, controller: ConversationController, item: TimelineMessage) {
    appState.launchMutation { controller.retryUpload(item) }
}

/** Run the media block's action for [item]. */
private fun applyMediaBlockAction(appState: WhiteNoiseAppState, controller: ConversationController, item: TimelineMessage) {
    appState.launchMutation { controller.applyMediaBlockAction(item) }
}

/**
 * The message footer: the timestamp, the send status for the user's own live messages, and the
 * edited label, which opens the edit history when an edit exists and text selection is off.
 */
@Composable
private fun MessageFooterContent(
    record: AppMessageRecordFfi,
    timestampColor: Color,
    mine: Boolean,
    deleted: Boolean,
    invalidated: Boolean,
    item: TimelineMessage,
    editedLabel: String,
    editState: EditState?,
    textSelectionMode: Boolean,
    editHistoryOpen: MutableState<Boolean>,
) {
    val time = rememberedClockTime(record.recordedAt)
    // Status is shown only for the user's own messages that are neither deleted nor invalidated.
    val showStatus = mine && !deleted && !invalidated

    // onEditedTap is null unless an edit exists and text selection is off, so the label is
    // tappable only then. Tapping sets editHistoryOpen to true and nothing here resets it.
    MessageInlineFooter(
        time = time,
        timestampColor = timestampColor,
        showStatus = showStatus,
        status = item.status,
        editedLabel = editedLabel,
        onEditedTap = editHistoryOpen.takeIf { editState != null && !textSelectionMode }?.let { open -> { open.value = true } },
    )
}

/** Reads the last-line text layout kept in [lastLineLayoutDelegate]. */
private fun readLastLineLayout(
    lastLineLayoutDelegate: MutableState<TextLayoutResult?>,
): TextLayoutResult? {
    return lastLineLayoutDelegate.value
}

/**
 * Writing the MutableState makes composables that read it through readLastLineLayout recompose
 * with the new layout.
 */
private fun writeLastLineLayout(
    lastLineLayoutDelegate: MutableState<TextLayoutResult?>,
    newResult: TextLayoutResult,
) {
    lastLineLayoutDelegate.value = newResult
}

/** Reads the text layout of the full, untruncated body kept in [bodyFullLayoutDelegate]. */
private fun readBodyFullLayout(
    bodyFullLayoutDelegate: MutableState<TextLayoutResult?>,
): TextLayoutResult? {
    return bodyFullLayoutDelegate.value
}

/**
 * Same as writeLastLineLayout, but for the untruncated body layout.
 */
private fun writeBodyFullLayout(
    bodyFullLayoutDelegate: MutableState<TextLayoutResult?>,
    newResult: TextLayoutResult,
) {
    bodyFullLayoutDelegate.value = newResult
}
