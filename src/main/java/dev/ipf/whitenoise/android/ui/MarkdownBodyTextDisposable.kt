/*
 * Renders a parsed markdown document as a Compose column of text rows and reports each row's text
 * layout for selection. MarkdownRowBuilder walks the block tree on each composition and flattens
 * it into MarkdownRow entries that carry indent, quote and code flags. MarkdownBlocks turns each
 * row into a Text or a divider and hands layouts and modifiers back by row index.
 * MarkdownMessageBody stores those layouts per document, reports layout plus coordinates when a
 * row is positioned, and clears each report through MarkdownBodyTextDisposable when the row leaves
 * composition.
 */
package dev.ipf.whitenoise.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import dev.ipf.marmotkit.MarkdownBlockFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MarkdownInlineFfi
import dev.ipf.whitenoise.android.ui.conversation.messages.SelectableTextLayout
import dev.ipf.whitenoise.android.ui.conversation.messages.SelectableTextLayoutKey

/**
 * Effect result that tells the reporter that its row index is gone; the two float arguments are
 * always null here.
 */
private class MarkdownBodyTextDisposable(
    private val reporter: ((Int, Float?, Float?) -> Unit)?,
    private val key: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null reporter (no report callback), disposal does nothing.
        reporter?.invoke(key, null, null)
    }
}

/**
 * A message's markdown with mentions shown as "@name". Without a member check ([isMentionMember]
 * null) every mention is highlighted. With [paintCustomBubbleColor] false, links and mentions take
 * the content colour, which stays readable on a custom bubble colour.
 */
@Composable
fun MarkdownMessageBody(
    document: MarkdownDocumentFfi?,
    resolveMentionDisplayName: (String) -> String,
    isMentionMember: ((String) -> Boolean)?,
    onOpenMentionProfile: (String) -> Unit,
    paintCustomBubbleColor: Boolean,
    onLastLineLayout: (TextLayoutResult?) -> Unit,
    onTextLayoutResultReport: ((SelectableTextLayoutKey, SelectableTextLayout, TextLayoutResult?) -> Unit)?,
) {
    // A null document renders nothing, so no layouts are reported.
    if (document == null) return
    // Maps each row index to its latest text layout, written by onBlockLayout and read once the
    // row is positioned; keyed on the document so a new document starts with empty maps.
    val results = remember(document) { mutableMapOf<Int, TextLayoutResult>() }
    // Maps each row index to the last SelectableTextLayout sent out, used both to skip repeated
    // reports and to find what to clear on dispose.
    val reported = remember(document) { mutableMapOf<Int, SelectableTextLayout>() }
    // On dispose a block reports its last entry again with a null layout, which clears it.
    val reporter: ((Int, Float?, Float?) -> Unit)? = remember(onTextLayoutResultReport, reported) {
        // Null when there is no report callback, which makes every row's dispose a no-op.
        onTextLayoutResultReport?.let { report ->
            { index, _, _ -> reported.remove(index)?.let { report(it.source, it, null) } }
        }
    }
    MarkdownBlocks(
        document = document,
        mention = MarkdownMentionStyle(
            label = resolveMentionDisplayName,
            highlighted = { isMentionMember?.invoke(it) ?: true },
            onOpen = onOpenMentionProfile,
        ),
        accent = if (paintCustomBubbleColor) MaterialTheme.colorScheme.primary else LocalContentColor.current,
        onBlockLayout = { index, last, result ->
            if (last) onLastLineLayout(result)
            results[index] = result
        },
        blockModifier = { index ->
            DisposableEffect(reporter, index) { MarkdownBodyTextDisposable(reporter, index) }
            Modifier.onGloballyPositioned { coordinates ->
                val report = onTextLayoutResultReport ?: return@onGloballyPositioned
                // Until onTextLayout has stored a layout for this row, positioning reports
                // nothing.
                val result = results[index] ?: return@onGloballyPositioned
                val last = reported[index]
                // Identity checks, so a report goes out only when the layout object or the
                // coordinates instance differs from the last one sent for this row.
                if (last?.layoutResult === result && last.coordinates === coordinates) return@onGloballyPositioned
                // The source pairs this document with the row index, so rows of different
                // documents get distinct keys.
                val details = SelectableTextLayout(document to index, result, coordinates)
                // Stored before reporting so a later dispose can resend exactly this entry with a
                // null layout.
                reported[index] = details
                report(details.source, details, result)
            }
        },
    )
}

/** How mentions show: [label] follows the "@", [highlighted] marks members, [onOpen] makes them clickable. */
class MarkdownMentionStyle(
    val label: (String) -> String,
    val highlighted: (String) -> Boolean,
    val onOpen: ((String) -> Unit)?,
)

/** One rendered row: a text block at a list [indent], or a thematic break when [text] is null. */
private class MarkdownRow(val text: AnnotatedString?, val indent: Int, val quoted: Boolean, val code: Boolean)

/**
 * Renders [document]'s blocks as a column of texts, one per paragraph, heading, code block or list
 * item. [onBlockLayout] gets each text's layout with its row index and whether it is the last one;
 * [blockModifier] is applied to the text of each row index.
 */
@Composable
fun MarkdownBlocks(
    document: MarkdownDocumentFfi,
    mention: MarkdownMentionStyle,
    accent: Color,
    modifier: Modifier = Modifier,
    onBlockLayout: ((Int, Boolean, TextLayoutResult) -> Unit)? = null,
    blockModifier: @Composable (Int) -> Modifier = { Modifier },
) {
    // Inline code and code blocks share this background: the content colour at 10% alpha.
    val tint = LocalContentColor.current.copy(alpha = 0.1f)
    // Rebuilt on every recomposition; row indices are positions in this list, dividers included.
    val rows = mutableListOf<MarkdownRow>()
    MarkdownRowBuilder(mention, accent, tint, rows).blocks(document.blocks, 0, false)
    // Is -1 when there are no text rows, so no row is then flagged as last.
    val lastText = rows.indexOfLast { it.text != null }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        rows.forEachIndexed { index, row ->
            val text = row.text
            // Divider rows get neither blockModifier nor a layout callback, so their indices are
            // never reported.
            if (text == null) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = LocalContentColor.current.copy(alpha = 0.3f))
                return@forEachIndexed
            }
            // Each list level adds 16dp, e.g. indent 2 starts the row 32dp in.
            var rowModifier = Modifier.padding(start = (row.indent * 16).dp)
            if (row.quoted) {
                // Drawn after the indent padding, so the 3dp accent bar sits at the row's indented
                // start; the extra 10dp keeps the text clear of it.
                rowModifier = rowModifier
                    .drawBehind { drawRect(accent, size = Size(3.dp.toPx(), size.height)) }
                    .padding(start = 10.dp)
            }
            // Code rows stretch to full width and pad their text inside the tinted rounded box.
            if (row.code) {
                rowModifier = rowModifier.fillMaxWidth()
                    .background(tint, RoundedCornerShape(6.dp))
                    .padding(8.dp)
            }
            // blockModifier comes after all padding, so coordinates it observes belong to the text
            // itself and line up with the layout's origin.
            Text(
                text = text,
                modifier = rowModifier.then(blockModifier(index)),
                style = MaterialTheme.typography.bodyLarge,
                onTextLayout = { onBlockLayout?.invoke(index, index == lastText, it) },
            )
        }
    }
}

/**
 * Appends rows to [rows] in reading order; links and highlighted mentions use [accent], inline
 * code uses [tint].
 */
private class MarkdownRowBuilder(
    val mention: MarkdownMentionStyle,
    val accent: Color,
    val tint: Color,
    val rows: MutableList<MarkdownRow>,
) {
    /**
     * [marker] is a list item's bullet or number and only the item's first block shows it.
     * Example: an item [Paragraph, Paragraph] at depth 1 with marker "2. " yields "2. …" at indent
     * 1 and the second paragraph at indent 2.
     */
    fun blocks(blocks: List<MarkdownBlockFfi>, depth: Int, quoted: Boolean, marker: String? = null) {
        // An empty list item still shows its marker.
        if (blocks.isEmpty() && marker != null) text(depth, quoted, marker) {}
        blocks.forEachIndexed { i, block ->
            val prefix = marker.takeIf { i == 0 }
            // A list item's later blocks (and lists nested in it) sit one level in.
            val indent = if (marker != null && i > 0) depth + 1 else depth
            // An ordered list numbers items from its start, e.g. start 3 gives "3. ", "4. "; a
            // quote passes quoted=true and its marker down, so a quote opening a list item shows
            // the bullet on its first row.
            when (block) {
                is MarkdownBlockFfi.Paragraph -> text(indent, quoted, prefix) { inlines(block.inlines) }
                is MarkdownBlockFfi.Heading -> text(indent, quoted, prefix) {
                    // Levels 3 and deeper share one size; the bold span wraps the inlines, so
                    // nested styles combine with it.
                    val size = when (block.level) { 1 -> 1.4.em; 2 -> 1.25.em; else -> 1.1.em }
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = size)) { inlines(block.inlines) }
                }
                is MarkdownBlockFfi.Quote -> blocks(block.blocks, indent, true, prefix)
                is MarkdownBlockFfi.CodeBlock -> rows += MarkdownRow(
                    buildAnnotatedString {
                        // The marker stays in the body font; only the code itself is monospace.
                        prefix?.let { append(it) }
                        withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(block.code) }
                    },
                    indent,
                    quoted,
                    code = true,
                )
                is MarkdownBlockFfi.ListBlock -> block.items.forEachIndexed { n, item ->
                    blocks(item, indent, quoted, if (block.ordered) "${block.start + n}. " else "• ")
                }
                // The row keeps indent and quoted, but MarkdownBlocks draws every null-text row as
                // the same plain divider.
                MarkdownBlockFfi.ThematicBreak -> rows += MarkdownRow(null, indent, quoted, false)
            }
        }
    }

    /**
     * Builds one non-code row, putting the marker (if any) before the body.
     */
    private fun text(indent: Int, quoted: Boolean, prefix: String?, body: AnnotatedString.Builder.() -> Unit) {
        rows += MarkdownRow(
            buildAnnotatedString {
                prefix?.let { append(it) }
                body()
            },
            indent,
            quoted,
            false,
        )
    }

    /**
     * Recurses into children so styles stack, e.g. bold text inside a link is bold, underlined and
     * accent-coloured.
     */
    private fun AnnotatedString.Builder.inlines(inlines: List<MarkdownInlineFfi>) {
        for (inline in inlines) {
            when (inline) {
                is MarkdownInlineFfi.Text -> append(inline.text)
                is MarkdownInlineFfi.Emphasis ->
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { inlines(inline.children) }
                is MarkdownInlineFfi.Strong ->
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { inlines(inline.children) }
                is MarkdownInlineFfi.Strikethrough ->
                    withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { inlines(inline.children) }
                is MarkdownInlineFfi.Code ->
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = tint)) { append(inline.code) }
                is MarkdownInlineFfi.Link -> withLink(
                    LinkAnnotation.Url(
                        inline.url,
                        TextLinkStyles(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)),
                    ),
                ) { inlines(inline.children) }
                // A hard break becomes a newline inside the same Text, not a new row.
                MarkdownInlineFfi.LineBreak -> append('\n')
                is MarkdownInlineFfi.Mention -> appendMention(inline.bech32)
            }
        }
    }

    private fun AnnotatedString.Builder.appendMention(bech32: String) {
        // A non-member mention keeps the surrounding colour and is only semibold.
        val style = if (mention.highlighted(bech32)) {
            SpanStyle(color = accent, fontWeight = FontWeight.SemiBold, background = accent.copy(alpha = 0.12f))
        } else {
            SpanStyle(fontWeight = FontWeight.SemiBold)
        }
        // The label callback gets the raw bech32 string and its result follows the "@".
        val label = "@" + mention.label(bech32)
        val open = mention.onOpen
        // Without onOpen the label is plain styled text; with it, a Clickable annotation tagged
        // with the bech32 string calls open on tap. MarkdownMessageBody always supplies onOpen.
        if (open == null) {
            withStyle(style) { append(label) }
        } else {
            withLink(LinkAnnotation.Clickable(bech32, TextLinkStyles(style)) { open(bech32) }) { append(label) }
        }
    }
}
