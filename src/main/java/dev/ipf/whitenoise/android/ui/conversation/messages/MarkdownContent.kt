/*
 * Renders a message's parsed markdown through the shared MarkdownBlocks, with one fixed mention
 * style and the theme's primary colour as accent.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.ui.MarkdownBlocks
import dev.ipf.whitenoise.android.ui.MarkdownMentionStyle

/**
 * Built once per process: every mention is highlighted, labelled by IdentityFormatter::short, and
 * not openable because onOpen is null.
 */
private val shortNpubMentions = MarkdownMentionStyle(label = IdentityFormatter::short, highlighted = { true }, onOpen = null)

/** The bubble's markdown body; mentions show as "@" and the short npub. */
@Composable
fun MarkdownContent(document: MarkdownDocumentFfi, modifier: Modifier) {
    MarkdownBlocks(
        document = document,
        mention = shortNpubMentions,
        accent = MaterialTheme.colorScheme.primary,
        modifier = modifier,
    )
}
