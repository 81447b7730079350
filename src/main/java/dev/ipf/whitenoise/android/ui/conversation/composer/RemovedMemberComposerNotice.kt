/*
 * Displays the removed-from-group notice string, centered across the full width on the
 * surface-variant color, in the spot below a conversation where the composer would be. It takes no
 * input and offers no actions.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.theme.Dimens

/** Shown instead of the composer once the user is no longer a member of the group. */
@Composable
fun RemovedMemberComposerNotice() {
    // The surface spans the width; the text inside carries the padding.
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
        // The navigation-bar padding sits on the text, so the words stay above the system bar
        // while the surface color still reaches behind it.
        Text(
            text = stringResource(R.string.removed_from_group_notice),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.navigationBarsPadding().padding(Dimens.spaceLg),
        )
    }
}
