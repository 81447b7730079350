/*
 * Collects the mentions in a parsed markdown document and checks them against an account.
 * documentMentions walks blocks, then the inlines inside them, depth-first, appending each
 * Mention's bech32 to one list in document order. documentMentionsAccount resolves each collected
 * mention through the passed function and compares it to the account hex without regard to case.
 * Only paragraphs, headings, quotes, list items, and the children of emphasis, strong,
 * strikethrough and link inlines are searched.
 */
package dev.ipf.whitenoise.android.ui

import dev.ipf.marmotkit.MarkdownBlockFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MarkdownInlineFfi

/** Whether a mention in [document] resolves to [accountIdHex]. */
fun documentMentionsAccount(
    document: MarkdownDocumentFfi,
    accountIdHex: String?,
    accountIdHexForMention: (String) -> String?,
): Boolean {
    // Needed because a null receiver equals a null argument, so without this check an unresolved
    // mention would match a missing account.
    if (accountIdHex == null) return false
    // A mention that does not resolve gives null, which never equals a non-null hex; any() stops
    // at the first match.
    return documentMentions(document).any { accountIdHexForMention(it).equals(accountIdHex, ignoreCase = true) }
}

/** The bech32 of every mention in [document], in order, repeats included. */
fun documentMentions(document: MarkdownDocumentFfi): List<String> {
    val out = mutableListOf<String>()
    fun walkInlines(inlines: List<MarkdownInlineFfi>) {
        for (inline in inlines) {
            when (inline) {
                is MarkdownInlineFfi.Mention -> out += inline.bech32
                is MarkdownInlineFfi.Emphasis -> walkInlines(inline.children)
                is MarkdownInlineFfi.Strong -> walkInlines(inline.children)
                is MarkdownInlineFfi.Strikethrough -> walkInlines(inline.children)
                is MarkdownInlineFfi.Link -> walkInlines(inline.children)
                else -> Unit
            }
        }
    }
    fun walkBlocks(blocks: List<MarkdownBlockFfi>) {
        for (block in blocks) {
            when (block) {
                is MarkdownBlockFfi.Paragraph -> walkInlines(block.inlines)
                is MarkdownBlockFfi.Heading -> walkInlines(block.inlines)
                is MarkdownBlockFfi.Quote -> walkBlocks(block.blocks)
                is MarkdownBlockFfi.ListBlock -> block.items.forEach { walkBlocks(it) }
                else -> Unit
            }
        }
    }
    walkBlocks(document.blocks)
    return out
}
