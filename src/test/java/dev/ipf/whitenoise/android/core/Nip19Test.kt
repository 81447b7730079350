package dev.ipf.whitenoise.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Nip19Test {
    // The example key of the NIP-19 text.
    private val hex = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"
    private val npub = "npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg"

    @Test
    fun npubAndHexRoundTripAndABadChecksumIsRefused() {
        assertEquals(npub, Nip19.hexToNpub(hex))
        assertEquals(hex, Nip19.npubToHex(npub.uppercase()))
        for (edge in listOf("0".repeat(64), "f".repeat(64))) assertEquals(edge, Nip19.npubToHex(Nip19.hexToNpub(edge)))
        assertNull(Nip19.npubToHex(npub.replaceRange(10, 11, "q")))
        assertNull(Nip19.npubToHex("nsec" + npub.drop(4)))
        assertNull(Nip19.npubToHex("npub1"))
    }
}
