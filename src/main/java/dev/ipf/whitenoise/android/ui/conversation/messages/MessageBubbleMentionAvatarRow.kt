/*
 * Draws a row of small monogram avatars for the members a message mentions, under the bubble text
 * and using the bubble's horizontal padding. Mentions are read from the message's content tokens
 * and resolved through resolveMentionParticipant. Those it returns null for are dropped, and the
 * rest are deduplicated by account id. Nothing is drawn when none resolve.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.state.AppMemberReadModel
import dev.ipf.whitenoise.android.state.MediaVault
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.documentMentions

/**
 * Monograms of the distinct members [message] mentions, ringed in [monogramColor], the user's own
 * account in [monogramAccentColor] when given. Pictures are not fetched, so [vault] and
 * [resolveBlossomData] go unused.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun MessageBubbleMentionAvatarRow(
    message: AppMessageRecordFfi,
    vault: MediaVault?,
    accountPubkeyHex: String?,
    monogramColor: Color,
    monogramAccentColor: Color?,
    resolveBlossomData: (MediaVault?, String) -> ByteArray?,
    resolveMentionParticipant: (String) -> AppMemberReadModel?,
) {
    // Keyed on the tokens and the resolver, so a new resolver lambda on each recomposition
    // recomputes the list; distinctBy keeps each member's first mention in order.
    val members = remember(message.contentTokens, resolveMentionParticipant) {
        documentMentions(message.contentTokens).mapNotNull(resolveMentionParticipant).distinctBy { it.accountIdHex }
    }
    if (members.isEmpty()) return
    Row(
        modifier = Modifier.padding(start = MessageBubbleHorizontalPadding, end = MessageBubbleHorizontalPadding, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (member in members) {
            // Case-insensitive, so hex ids differing only in letter case still match; a null
            // accountPubkeyHex never matches.
            val own = member.accountIdHex.equals(accountPubkeyHex, ignoreCase = true)
            // The user's own monogram gets the accent ring only when an accent is passed; all
            // others get monogramColor at 30% alpha.
            val ring = if (own && monogramAccentColor != null) monogramAccentColor else monogramColor.copy(alpha = 0.3f)
            Avatar(
                name = member.displayName,
                entityId = member.accountIdHex,
                size = 20.dp,
                avatarUrl = null,
                modifier = Modifier.border(1.5.dp, ring, CircleShape),
            )
        }
    }
}
