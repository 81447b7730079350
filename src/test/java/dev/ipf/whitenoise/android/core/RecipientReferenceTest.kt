/*
 * Checks that RecipientReference.normalize turns a bare hex key or an npub into the npub. It also
 * checks that ProfileLink.parse accepts only nostr: links and the app's deep links.
 */
package dev.ipf.whitenoise.android.core

import dev.ipf.whitenoise.android.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecipientReferenceTest {
    private val hex = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"
    private val npub = Nip19.hexToNpub(hex)

    @Test
    fun hexAndNpubNormalizeToTheNpubAndJunkIsRefused() {
        assertEquals(npub, RecipientReference.normalize("  ${hex.uppercase()}\n"))
        assertEquals(npub, RecipientReference.normalize(" ${npub.uppercase()} "))
        // Refused inputs are a short hex, a non-hex character, a truncated npub, a word, empty
        // text and a nostr: link, which normalize does not strip. Each input doubles as its
        // assertion message.
        for (junk in listOf(hex.drop(1), hex.dropLast(1) + "g", npub.dropLast(1), "alice", "", "nostr:$npub")) {
            assertNull(junk, RecipientReference.normalize(junk))
        }
    }

    @Test
    fun nostrAndDeepLinksParseToTheirNpubAndOthersDoNot() {
        val scheme = BuildConfig.WHITENOISE_DEEP_LINK_SCHEME
        assertEquals(npub, ProfileLink.parse(" NOSTR:${npub.uppercase()} ")?.npub)
        assertEquals(npub, ProfileLink.parse("$scheme://profile/$npub/?ref=qr#top")?.npub)
        assertEquals(npub, ProfileLink.parse("$scheme://$npub")?.npub)
        // parse needs a scheme. A bare npub or hex, a nostr: hex key, another host and a deep link
        // without an npub all give null.
        val junk = listOf(npub, hex, "nostr:$hex", "nostr:${npub.dropLast(1)}", "https://example.com/$npub", "$scheme://profile/", "hello")
        for (text in junk) assertNull(text, ProfileLink.parse(text))
    }
}
