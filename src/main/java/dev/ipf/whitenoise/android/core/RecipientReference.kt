package dev.ipf.whitenoise.android.core

object RecipientReference {
    private val HEX_KEY = Regex("[0-9a-fA-F]{64}")

    /** A bare npub or 64-hex key (trimmed, any case) -> its npub (lowercase), else null. */
    fun normalize(text: String): String? {
        val trimmed = text.trim()
        if (HEX_KEY.matches(trimmed)) return Nip19.hexToNpub(trimmed.lowercase())
        return trimmed.lowercase().takeIf { Nip19.npubToHex(it) != null }
    }
}
