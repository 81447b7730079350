/*
 * Checks how attachments described by imeta tags appear in bubbles and how failed uploads recover.
 * Images, audio and other files each get their own label, filename and size. Two uploads started
 * while the relay is offline show as failed. The file's failure has a Retry button. The image's
 * failure is retried from its message's own Retry control. The tall screen keeps every bubble
 * composed, so counting nodes sees them all.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.ConversationScreen
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MediaBubblesTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Builds an imeta tag of "key value" entries. The fixed size of 2048 bytes is expected to read
     * "2.0 KB" (2048 / 1024).
     */
    private fun imeta(type: String, name: String) =
        MessageTagFfi(listOf("imeta", "url https://blossom.example/$name", "m $type", "filename $name", "size 2048"))

    @Test
    fun mediaShowInTheirBubblesAndAFailedUploadRetries() {
        val app = WhiteNoiseAppState()
        val bob = "b0".repeat(32)
        val chat = app.openChat(listOf(bob))
        val relay = app.relay
        relay.publish(chat.chatId, bob, "", tags = listOf(imeta("image/png", "cat.png")))
        relay.publish(chat.chatId, bob, "", tags = listOf(imeta("audio/ogg", "note.ogg")))
        relay.publish(chat.chatId, bob, "", tags = listOf(imeta("application/pdf", "doc.pdf")))
        // One message carrying two images. The second has an upper-case type, and the Photo count
        // below still expects it, so the type is matched regardless of case.
        relay.publish(chat.chatId, bob, "two", tags = listOf(imeta("image/png", "a.png"), imeta("IMAGE/JPEG", "b.jpg")))
        // While offline every publish throws, so both retried sends fail and stay pending.
        relay.online = false
        app.retryMediaSend("https://blossom.example/up.png", "up.png", "image/png", "{}", "", null, chat.chatId)
        app.retryMediaSend("https://blossom.example/up.pdf", "up.pdf", "application/pdf", "{}", "", null, chat.chatId)
        rule.setContent { WhiteNoiseTheme { ConversationScreen(app, chat) {} } }

        for (name in listOf("cat.png", "note.ogg", "doc.pdf", "a.png", "b.jpg", "up.png", "up.pdf")) {
            rule.onNodeWithText(name).assertExists()
        }
        // Four photos (cat.png, a.png, b.jpg, up.png) and two files (doc.pdf, up.pdf). Only the
        // five received attachments carry a size, so "2.0 KB" appears five times.
        assertEquals(4, rule.onAllNodesWithText("Photo").fetchSemanticsNodes().size)
        rule.onNodeWithText("Voice message").assertExists()
        assertEquals(2, rule.onAllNodesWithText("File").fetchSemanticsNodes().size)
        assertEquals(5, rule.onAllNodesWithText("2.0 KB").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithContentDescription("Failed").fetchSemanticsNodes().size)
        // The file's pending block offers its own retry; the image retries from its message.
        rule.onNodeWithText("Upload failed").assertExists()
        relay.online = true
        // The text button belongs to the file's pending block. The content description on the next
        // line is the image message's retry.
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithText("Upload failed").assertDoesNotExist()
        rule.onNodeWithContentDescription("Retry").performClick()
        rule.onNodeWithContentDescription("Failed").assertDoesNotExist()
        rule.onNodeWithText("up.png").assertExists()
        rule.onNodeWithText("up.pdf").assertExists()
    }
}
