/*
 * Checks that the relay's parsed content turns bold text and a whole, valid npub into tokens. It
 * also checks that documentMentionsAccount finds the account's mention anywhere except inside
 * code.
 */
package dev.ipf.whitenoise.android.ui

import dev.ipf.marmotkit.GroupRelay
import dev.ipf.marmotkit.MarkdownBlockFfi
import dev.ipf.marmotkit.MarkdownInlineFfi.Mention
import dev.ipf.marmotkit.MarkdownInlineFfi.Strong
import dev.ipf.marmotkit.MarkdownInlineFfi.Text
import dev.ipf.whitenoise.android.core.Nip19
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownDocumentTest {
    private val hex = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"
    private val npub = Nip19.hexToNpub(hex)
    private val relay = GroupRelay()
    /**
     * Publishes to a fresh GroupRelay under fixed group and sender ids and returns the parsed
     * tokens of the content.
     */
    private fun tokens(text: String) = relay.publish("0".repeat(64), "1".repeat(64), text).contentTokens
    private fun mentionsMe(text: String) = documentMentionsAccount(tokens(text), hex) { Nip19.npubToHex(it.removePrefix("nostr:")) }

    @Test
    fun boldAndMentionComeFromThePlaintextOnlyAWholeValidNpubIsAMentionAndItFindsTheAccount() {
        val paragraph = tokens("**hi** nostr:$npub").blocks.single() as MarkdownBlockFfi.Paragraph
        assertEquals(listOf(Strong(listOf(Text("hi"))), Text(" "), Mention(npub)), paragraph.inlines)
        // An invalid npub, a changed last character and an extra trailing character all leave the
        // link as plain text.
        for (broken in listOf("npub1notvalid", npub.dropLast(1) + "q", npub + "x")) {
            assertEquals(listOf(Text("nostr:$broken")), (tokens("nostr:$broken").blocks.single() as MarkdownBlockFfi.Paragraph).inlines)
        }
        assertTrue(mentionsMe("**hi** nostr:$npub"))
        assertTrue(mentionsMe("> - *see nostr:$npub*"))
        // A mention inside a code span does not count, and neither does a mention of another
        // account.
        assertFalse(mentionsMe("`nostr:$npub` nostr:${Nip19.hexToNpub("2".repeat(64))}"))
        // Without an account the answer is false, even though the resolver maps everything to the
        // account's key.
        assertFalse(documentMentionsAccount(tokens("nostr:$npub"), null) { hex })
    }
}
