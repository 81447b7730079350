package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.state.ReactionParticipant

import kotlinx.coroutines.CoroutineScope

private class ReactionSheetCloser(
    private val participants: List<ReactionParticipant>,
    private val reactionSheetOpenState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Closes the sheet only when the participant list is empty. A non-empty list leaves the
        // sheet state untouched.
        if (participants.isEmpty()) {
            reactionSheetOpenState.value = false
        }
    }
}
