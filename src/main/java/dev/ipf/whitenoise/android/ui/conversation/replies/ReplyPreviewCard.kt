/*
 * Renders the quoted message shown above a reply or in the composer. The helpers compare the
 * sender with the signed-in account, ignoring case and giving false when there is no account, to
 * choose "You" or a display name. The card takes that title, an own flag that picks the accent,
 * and a body whose valid nostr npub links become "@name" through the caller's resolver.
 */
package dev.ipf.whitenoise.android.ui.conversation.replies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.theme.Dimens

/**
 * Matches nostr:npub1 followed by lowercase bech32 characters (no 1, b, i or o). The lookahead
 * rejects a run that is followed by any other lowercase letter or digit. So nostr:npub1notvalid
 * does not match at all: the 'o' ends the class after "n", and the lookahead then fails, with no
 * shorter run to fall back on.
 */
private val MentionPattern = Regex("nostr:(npub1[02-9ac-hj-np-z]+)(?![0-9a-z])")

/** Whether [senderHex] is the signed-in account. */
fun isOwnReplySender(senderHex: String, appState: WhiteNoiseAppState): Boolean =
    appState.activeAccountPubkeyHex?.equals(senderHex, ignoreCase = true) == true

/** "You" for the signed-in account, else the sender's display name. */
@Composable
fun senderTitleForReply(senderHex: String, appState: WhiteNoiseAppState): String =
    if (isOwnReplySender(senderHex, appState)) stringResource(R.string.you) else appState.displayName(senderHex)

/**
 * The quoted message above a reply (or in the composer): an accent rail, [senderTitle] and
 * [body] with valid `nostr:npub1…` mentions shown as "@name". [onDismiss] adds a cancel button;
 * [compact] keeps the body to one line. Null colours fall back to the theme. A media-only
 * message arrives with its label as [body], so [mediaKind] is not shown again.
 */
@Composable
fun ReplyPreviewCard(
    senderTitle: String,
    isOwn: Boolean,
    body: String,
    mediaKind: String?,
    onClick: () -> Unit,
    onDismiss: (() -> Unit)?,
    compact: Boolean,
    resolveMentionDisplayName: (String) -> String,
    containerColor: Color?,
    titleColor: Color?,
    bodyColor: Color?,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The accent colours both the rail and the sender title. An explicit title colour overrides
    // the own-or-other choice.
    val accent = titleColor ?: if (isOwn) colors.primary else colors.tertiary
    val shownBody = MentionPattern.replace(body) {
        // A match whose npub Nip19.npubToHex turns down stays exactly as written, prefix included.
        // Otherwise it becomes "@" plus the name the resolver returns for the bare npub.
        if (Nip19.npubToHex(it.groupValues[1]) == null) it.value else "@" + resolveMentionDisplayName(it.groupValues[1])
    }
    // The padding comes before clickable in the chain, so the gap below the card does not take
    // taps.
    Surface(
        color = containerColor ?: colors.surfaceVariant,
        shape = RoundedCornerShape(8.dp),
        modifier = modifier.padding(bottom = Dimens.spaceXs).clickable(onClick = onClick),
    ) {
        // IntrinsicSize.Min gives the row a definite height taken from its children. That is what
        // lets the rail's fillMaxHeight stretch to the height of the text column.
        Row(modifier = Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.width(3.dp).fillMaxHeight().background(accent))
            // The column gets at most the width left after the rail and the close button, so a
            // long body ellipsizes instead of pushing the button out. fill = false keeps the
            // column from stretching when the text is short.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(horizontal = Dimens.spaceSm, vertical = Dimens.spaceXs),
            ) {
                Text(senderTitle, color = accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    shownBody,
                    color = bodyColor ?: colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = if (compact) 1 else 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (onDismiss != null) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel_reply))
                }
            }
        }
    }
}
