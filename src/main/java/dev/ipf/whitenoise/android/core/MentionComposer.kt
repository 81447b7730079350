package dev.ipf.whitenoise.android.core

object MentionComposer {
    /** A person that the composer's @-picker offers; picking inserts `nostr:<npub>`. */
    data class Candidate(val accountIdHex: String, val displayName: String, val npub: String)
}
