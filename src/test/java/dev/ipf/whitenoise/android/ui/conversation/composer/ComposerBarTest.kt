/*
 * Drives the composer through a mention pick, a send, a reply and an edit in one chat, reading the
 * field through its EditableText semantics. The field keeps a per-chat draft. While a message is
 * edited, the field shows that message's text instead. The draft comes back whether the edit is
 * cancelled or sent.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.test.SemanticsMatcher.Companion.expectValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.ConversationScreen
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposerBarTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun mentionsSendsAndCancelsReplyAndEdit() {
        val app = WhiteNoiseAppState()
        val bob = "b0".repeat(32)
        val chat = app.openChat(listOf(bob))
        // Bob's name must be known for the "@bo" suggestion to match "Bob".
        app.relay.publishProfile(bob, "Bob")
        // Picking the suggestion turns "@bo" into a nostr: reference to Bob's npub. The field then
        // holds this text plus one trailing space, and the sent plaintext must equal it without
        // that space.
        val sent = "hi nostr:${app.npub(bob)}"
        rule.setContent { WhiteNoiseTheme { ConversationScreen(app, chat) {} } }
        val field = rule.onNode(hasSetTextAction())
        // After a send the field must be back to empty text.
        val empty = expectValue(EditableText, AnnotatedString(""))

        field.performTextInput("hi @bo")
        rule.onNode(hasText("Bob") and hasClickAction()).performClick()
        field.assert(expectValue(EditableText, AnnotatedString("$sent ")))
        rule.onNodeWithContentDescription("Send").performClick()
        field.assert(empty)
        assertEquals(sent, chat.timeline.single().record.plaintext)

        // Setting the reply target directly. My own message is labelled as "You".
        rule.runOnIdle { chat.replyingTo = chat.timeline.single().record }
        rule.onNodeWithText("Replying to You").assertExists()
        // The relay returns the published record, so it can serve as a reply target like any
        // timeline item.
        val theirs = app.relay.publish(chat.chatId, bob, "hi back")
        rule.runOnIdle { chat.replyingTo = theirs }
        rule.onNodeWithText("Replying to Bob").assertExists()
        rule.onNodeWithContentDescription("Cancel reply").performClick()
        rule.onNodeWithText("Replying to Bob").assertDoesNotExist()
        assertNull(chat.replyingTo)

        // The draft steps aside while a message is edited and comes back when the edit ends.
        val draft = expectValue(EditableText, AnnotatedString("half"))
        field.performTextInput("half")
        // The timeline's first item is my sent message; Bob's "hi back" follows it.
        val mine = chat.timeline.first().record.messageIdHex
        rule.runOnIdle { chat.editingMessageId = mine }
        rule.onNodeWithText("Editing message").assertExists()
        // During the edit the field holds the edited message's text, not the "half" draft.
        field.assert(expectValue(EditableText, AnnotatedString(sent)))
        rule.onNodeWithContentDescription("Cancel edit").performClick()
        rule.onNodeWithText("Editing message").assertDoesNotExist()
        assertNull(chat.editingMessageId)
        field.assert(draft)
        // Editing again, then sending, must also end the edit and restore the draft, which the app
        // still stores for this chat.
        rule.runOnIdle { chat.editingMessageId = mine }
        field.assert(expectValue(EditableText, AnnotatedString(sent)))
        rule.onNodeWithContentDescription("Send").performClick()
        field.assert(draft)
        assertEquals("half", app.draftFor(chat.chatId))
    }
}
