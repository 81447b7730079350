/*
 * Treats a message that consists of only a nostr npub link as a shared profile. It shows the
 * profile as a card with a shortened npub, and both the card and its button call the same
 * profile-opening handler.
 */
package dev.ipf.whitenoise.android.ui.conversation.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.ui.theme.Dimens

/** A profile shared as a message that holds only its `nostr:npub1…` link. */
data class SharedUser(val npub: String)

/** A lone valid `nostr:npub1…` → its user, else null. */
fun parseSharedUserFromText(text: String): SharedUser? {
    /**
     * The prefix check is case-sensitive, so NOSTR:npub1… is refused. Only leading and trailing
     * space is trimmed, so any other text stays part of the npub handed to Nip19.npubToHex.
     */
    val npub = text.trim().removePrefix("nostr:").takeIf { text.trim().startsWith("nostr:npub1") } ?: return null
    return if (Nip19.npubToHex(npub) != null) SharedUser(npub) else null
}

@Composable
fun UserMessageBubble(user: SharedUser, onOpenProfile: () -> Unit) {
    Card(onClick = onOpenProfile, modifier = Modifier.widthIn(max = 280.dp)) {
        Column(modifier = Modifier.padding(Dimens.spaceMd)) {
            Text(IdentityFormatter.short(user.npub), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = onOpenProfile) { Text(stringResource(R.string.view_profile)) }
        }
    }
}
