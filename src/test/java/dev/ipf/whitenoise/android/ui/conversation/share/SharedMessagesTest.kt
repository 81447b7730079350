/*
 * Checks three kinds of shares recognized from a message's text and how they open. A geo: location
 * shows with six-decimal coordinates and opens a maps link. A vCard attachment shows the contact's
 * name and phone. A lone nostr: npub shows the user and opens their profile. The parsers must
 * return null for text that is not wholly a share.
 */
package dev.ipf.whitenoise.android.ui.conversation.share

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.ConversationScreen
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SharedMessagesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun locationContactAndUserShowAndOpen() {
        val app = WhiteNoiseAppState()
        val bob = "b0".repeat(32)
        val carol = Nip19.hexToNpub("c0".repeat(32))
        val chat = app.openChat(listOf(bob))
        val vcard = MessageTagFfi(listOf("imeta", "url https://blossom.example/c.vcf", "m text/vcard", "filename c.vcf"))
        // The coordinates 52.52 and 13.405 must be shown, and linked, as 52.520000 and 13.405000.
        app.relay.publish(chat.chatId, bob, "geo:52.52,13.405")
        // The vCard body travels as plaintext, with an imeta tag typing it as text/vcard.
        app.relay.publish(chat.chatId, bob, "BEGIN:VCARD\nFN:Carol\nTEL:+491701234\nEND:VCARD", tags = listOf(vcard))
        app.relay.publish(chat.chatId, bob, "nostr:$carol")
        rule.setContent { WhiteNoiseTheme { ConversationScreen(app, chat) {} } }

        rule.onNodeWithText("52.520000, 13.405000").assertExists()
        rule.onNodeWithText("View in maps").performClick()
        // The shadowed application records the started activity, whose data must be the maps link.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Uri.parse("https://maps.google.com/maps?q=52.520000,13.405000"), opened.data)
        rule.onNodeWithText("Carol").assertExists()
        rule.onNodeWithText("+491701234").assertExists()
        rule.onNodeWithText("View profile").performClick()
        // Opening the profile sets the app's presented npub rather than starting an activity.
        assertEquals(carol, app.presentedProfileNpub)
    }

    @Test
    fun parsersRejectWhatIsNotAShare() {
        // A latitude of 91 is out of range. Text before the geo: or nostr: prefix is not a share.
        // A ?q= value becomes the label. An npub that doesn't decode is rejected, and so is a bare
        // vCard line with no card around it.
        assertNull(parseSharedLocationFromText("geo:91,0"))
        assertNull(parseSharedLocationFromText("meet at geo:1,2"))
        assertEquals("Cafe", parseSharedLocationFromText("geo:1,2?q=Cafe")?.label)
        assertNull(parseSharedUserFromText("nostr:npub1xyz"))
        assertNull(parseSharedUserFromText("hi nostr:" + Nip19.hexToNpub("c0".repeat(32))))
        assertNull(parseSharedContactFromText("FN:Carol"))
    }
}
