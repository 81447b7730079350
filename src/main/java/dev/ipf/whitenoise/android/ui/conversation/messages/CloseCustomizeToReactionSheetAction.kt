package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState

private class CloseCustomizeToReactionSheetAction(
    private val customizeReactionsOpenState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Wraps closeCustomizeToReactionSheet as a no-argument callback on the given state.
     */
    override fun invoke() {
        closeCustomizeToReactionSheet(customizeReactionsOpenState)
    }
}
