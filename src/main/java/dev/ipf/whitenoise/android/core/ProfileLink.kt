/*
 * Turns a nostr: reference or an app deep link into a profile holding a lowercase npub. It returns
 * null for any other text and for an npub whose checksum fails.
 */
package dev.ipf.whitenoise.android.core

import dev.ipf.whitenoise.android.BuildConfig

object ProfileLink {
    data class Profile(val npub: String)

    /**
     * `nostr:npub1…` or `<BuildConfig.WHITENOISE_DEEP_LINK_SCHEME>://…/npub1…` (the npub is the
     * path's last segment) -> profile, else null.
     */
    fun parse(text: String): Profile? {
        val trimmed = text.trim()
        val deepLinkPrefix = BuildConfig.WHITENOISE_DEEP_LINK_SCHEME + "://"
        val reference = when {
            trimmed.startsWith("nostr:", ignoreCase = true) -> trimmed.substring("nostr:".length)
            // For example, <scheme>://p/NPUB1…/?x=1 drops the query and the trailing slash, then
            // keeps the last path segment.
            trimmed.startsWith(deepLinkPrefix, ignoreCase = true) ->
                trimmed.substring(deepLinkPrefix.length)
                    .substringBefore('?')
                    .substringBefore('#')
                    .trimEnd('/')
                    .substringAfterLast('/')
            else -> return null
        }.lowercase()
        return if (Nip19.npubToHex(reference) != null) Profile(reference) else null
    }
}
