// Stand-in for the native core's markdown tokens (dev.ipf.marmotkit), which are not served: the
// plaintext is parsed with commonmark-java and its tree converted to these blocks and inlines,
// with mentions of a whole valid `nostr:npub1…` marked in the text.
package dev.ipf.marmotkit

import dev.ipf.whitenoise.android.core.Nip19
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

sealed class MarkdownBlockFfi {
    data class Paragraph(val inlines: List<MarkdownInlineFfi>) : MarkdownBlockFfi()
    data class Heading(val level: Int, val inlines: List<MarkdownInlineFfi>) : MarkdownBlockFfi()
    data class Quote(val blocks: List<MarkdownBlockFfi>) : MarkdownBlockFfi()
    data class CodeBlock(val language: String?, val code: String) : MarkdownBlockFfi()

    /** A bullet list, or an ordered one numbered from [start]; each item is a list of blocks. */
    data class ListBlock(
        val ordered: Boolean,
        val start: Int,
        val items: List<List<MarkdownBlockFfi>>,
    ) : MarkdownBlockFfi()

    data object ThematicBreak : MarkdownBlockFfi()
}

sealed class MarkdownInlineFfi {
    data class Text(val text: String) : MarkdownInlineFfi()
    data class Emphasis(val children: List<MarkdownInlineFfi>) : MarkdownInlineFfi()
    data class Strong(val children: List<MarkdownInlineFfi>) : MarkdownInlineFfi()
    data class Strikethrough(val children: List<MarkdownInlineFfi>) : MarkdownInlineFfi()
    data class Code(val code: String) : MarkdownInlineFfi()
    data class Link(val url: String, val children: List<MarkdownInlineFfi>) : MarkdownInlineFfi()
    data object LineBreak : MarkdownInlineFfi()

    /** A `nostr:npub1…` reference; [bech32] is the `npub1…` part. */
    data class Mention(val bech32: String) : MarkdownInlineFfi()
}

data class MarkdownDocumentFfi(val blocks: List<MarkdownBlockFfi>) {
    companion object {
        private val parser = Parser.builder().extensions(listOf(StrikethroughExtension.create())).build()
        private val mention = Regex("nostr:(npub1[02-9ac-hj-np-z]+)(?![0-9a-z])")

        fun parse(text: String): MarkdownDocumentFfi = MarkdownDocumentFfi(blocks(parser.parse(text)))

        private fun children(node: Node): List<Node> =
            generateSequence(node.firstChild) { it.next }.toList()

        private fun blocks(parent: Node): List<MarkdownBlockFfi> = children(parent).mapNotNull { node ->
            when (node) {
                is Paragraph -> MarkdownBlockFfi.Paragraph(inlines(node))
                is Heading -> MarkdownBlockFfi.Heading(node.level, inlines(node))
                is BlockQuote -> MarkdownBlockFfi.Quote(blocks(node))
                is FencedCodeBlock ->
                    MarkdownBlockFfi.CodeBlock(node.info.takeIf { it.isNotBlank() }, node.literal.trimEnd('\n'))
                is IndentedCodeBlock -> MarkdownBlockFfi.CodeBlock(null, node.literal.trimEnd('\n'))
                is BulletList -> MarkdownBlockFfi.ListBlock(false, 1, children(node).map(::blocks))
                is OrderedList ->
                    MarkdownBlockFfi.ListBlock(true, node.markerStartNumber ?: 1, children(node).map(::blocks))
                is ThematicBreak -> MarkdownBlockFfi.ThematicBreak
                // Raw HTML is shown as the text that was typed.
                is HtmlBlock -> MarkdownBlockFfi.Paragraph(text(node.literal.trimEnd('\n')))
                else -> null
            }
        }

        private fun inlines(parent: Node): List<MarkdownInlineFfi> = children(parent).flatMap { node ->
            when (node) {
                is Text -> text(node.literal)
                is Emphasis -> listOf(MarkdownInlineFfi.Emphasis(inlines(node)))
                is StrongEmphasis -> listOf(MarkdownInlineFfi.Strong(inlines(node)))
                is Strikethrough -> listOf(MarkdownInlineFfi.Strikethrough(inlines(node)))
                is Code -> listOf(MarkdownInlineFfi.Code(node.literal))
                is Link -> listOf(MarkdownInlineFfi.Link(node.destination, inlines(node)))
                is Image -> listOf(MarkdownInlineFfi.Link(node.destination, inlines(node)))
                is SoftLineBreak, is HardLineBreak -> listOf(MarkdownInlineFfi.LineBreak)
                is HtmlInline -> text(node.literal)
                else -> inlines(node)
            }
        }

        /** Splits a text run into plain text and mentions. */
        private fun text(literal: String): List<MarkdownInlineFfi> {
            val out = mutableListOf<MarkdownInlineFfi>()
            var at = 0
            for (match in mention.findAll(literal).filter { Nip19.npubToHex(it.groupValues[1]) != null }) {
                if (match.range.first > at) out += MarkdownInlineFfi.Text(literal.substring(at, match.range.first))
                out += MarkdownInlineFfi.Mention(match.groupValues[1])
                at = match.range.last + 1
            }
            if (at < literal.length) out += MarkdownInlineFfi.Text(literal.substring(at))
            return out
        }
    }
}
