package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.ui.layout.Placeable
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

private fun onDeleteForEveryoneConfirmed(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: androidx.compose.runtime.MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // The dialog closes even when the delete is skipped.
    moderatorDeleteConfirmationOpen.value = false
    // Both conditions are checked again on confirm; the delete launches only for an admin removing
    // another member's message.
    if (canDeleteForEveryone && requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin)) {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

private fun onReactionSelected(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    appState.launchMutation { controller.sendReaction(record, emoji) }
}

// An admin removing someone else's message has to confirm first.
fun requiresModeratorDeleteConfirmation(mine: Boolean, selfIsAdmin: Boolean): Boolean = !mine && selfIsAdmin

/**
 * lineEnd is clamped to the text bounds, so substring never throws. A negative value yields "",
 * and a value past the end keeps the whole text. For example, "Hello world" with 6 gives "Hello".
 */
fun clippedMessageBodyText(bodyText: String, lineEnd: Int): String = bodyText.substring(0, lineEnd.coerceIn(0, bodyText.length)).trimEnd()

// Places the content shifted up by the overlap.
private fun placeOverlapped(placeable: Placeable, overlap: Int, scope: Placeable.PlacementScope) {
    with(scope) { placeable.place(x = 0, y = -overlap) }
}
