package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ipf.marmotkit.GroupRelay
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvitePreviewActionBarTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun joinOpensTheComposerAndDeclineShowsTheRemovedNotice() {
        val relay = GroupRelay()
        val me = WhiteNoiseAppState(relay = relay)
        val them = WhiteNoiseAppState(relay = relay)
        val self = me.activeAccountPubkeyHex!!
        val inviter = them.activeAccountPubkeyHex!!
        val third = "c0".repeat(32)
        them.openChat(listOf(self))
        // The third member makes this a second group, because the relay derives a group's id from
        // its sorted, de-duplicated member set.
        them.openChat(listOf(self, third))
        // The same two members as the first group, so this resolves to the invite for that group
        // rather than a new one.
        val joined = me.openChat(listOf(inviter))
        val declined = me.openChat(listOf(inviter, third))
        var shown by mutableStateOf(joined)
        // Keying on the shown chat discards the screen's remembered state when the test switches
        // chats, so the first chat's composer doesn't carry over.
        rule.setContent { WhiteNoiseTheme { key(shown) { ConversationScreen(me, shown) {} } } }

        rule.onNode(hasSetTextAction()).assertDoesNotExist()
        rule.onNodeWithText("Join").performClick()
        rule.onNode(hasSetTextAction()).assertExists()
        rule.onNodeWithText("Join").assertDoesNotExist()

        // The state change runs on the UI thread once it is idle; the next lookups then see the
        // recomposed declined chat.
        rule.runOnIdle { shown = declined }
        rule.onNodeWithText("Decline").performClick()
        rule.onNodeWithText("You were removed from this group and can't send messages").assertExists()
        rule.onNodeWithText("Join").assertDoesNotExist()
    }
}
