/*
 * Checks RecipientSearch.browse. It matches by name or by npub fragment, ignoring case and
 * surrounding space, and leaves out the active account, excluded keys and repeated keys.
 */
package dev.ipf.whitenoise.android.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RecipientSearchTest {
    @Test
    fun browseMatchesNameOrNpubWithoutTheActiveAccountTheExcludedAndRepeats() {
        val (alice, bob, carol, me) = listOf("a", "b", "c", "d").map { it.repeat(64) }
        fun candidate(hex: String, name: String) = RecipientSearch.Candidate(hex, name, Nip19.hexToNpub(hex.lowercase()))
        val all = listOf(
            candidate(me, "Alice (me)"), candidate(alice, "Alice"), candidate(bob, "Bob"),
            candidate(carol, "Carol"), candidate(alice.uppercase(), "Alice again"),
        )
        fun names(query: String, excluded: Set<String> = emptySet()) =
            RecipientSearch.browse(query, all, me.uppercase(), excluded).map { it.displayName }
        // A blank query lists everyone who is left. "Alice again" is dropped as an upper-case
        // repeat of Alice's key, and the active account is passed upper-cased.
        assertEquals(listOf("Alice", "Bob", "Carol"), names("  "))
        assertEquals(listOf("Alice"), names(" aLI "))
        assertEquals(listOf("Bob"), names(Nip19.hexToNpub(bob).substring(10, 30).uppercase()))
        assertEquals(listOf("Alice", "Carol"), names("", setOf(bob.uppercase())))
        assertEquals(emptyList<String>(), names("zed"))
    }
}
