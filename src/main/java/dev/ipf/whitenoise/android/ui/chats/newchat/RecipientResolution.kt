package dev.ipf.whitenoise.android.ui.chats.newchat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.core.ProfileLink
import dev.ipf.whitenoise.android.core.RecipientReference
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

enum class RecipientPreviewState { Idle, Resolving, Resolved, Unresolved }

class RecipientResolution(val resolvedHex: String?, val state: RecipientPreviewState)

private val HEX_ONLY = Regex("[0-9a-fA-F]{8,}")

/** False when the trimmed query looks like an identifier (npub, nostr: link or a hex key). */
fun isPlainNameQuery(query: String): Boolean {
    val trimmed = query.trim()
    return !(
        trimmed.startsWith("npub1", ignoreCase = true) ||
            trimmed.startsWith("nostr:", ignoreCase = true) ||
            HEX_ONLY.matches(trimmed)
        )
}

fun groupContainsResolvedMember(memberHexes: List<String>, hex: String): Boolean =
    memberHexes.any { it.equals(hex, ignoreCase = true) }

/**
 * Resolves an identifier-shaped [query] to an account hex, passing through Resolving. The profile
 * lookup [appState] would ask is a server not reached here, so the local decode is the answer.
 */
@Composable
fun rememberRecipientResolution(query: String, @Suppress("UNUSED_PARAMETER") appState: WhiteNoiseAppState): RecipientResolution {
    val identifier = query.isNotBlank() && !isPlainNameQuery(query)
    // Keyed on the query so a stale result never shows for a new one.
    val resolution = remember(query) {
        mutableStateOf(RecipientResolution(null, if (identifier) RecipientPreviewState.Resolving else RecipientPreviewState.Idle))
    }
    LaunchedEffect(query) {
        if (!identifier) return@LaunchedEffect
        val npub = ProfileLink.parse(query)?.npub ?: RecipientReference.normalize(query)
        val hex = npub?.let(Nip19::npubToHex)
        resolution.value = RecipientResolution(hex, if (hex != null) RecipientPreviewState.Resolved else RecipientPreviewState.Unresolved)
    }
    return resolution.value
}
