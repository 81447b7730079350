package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.ClipData
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.semantics.copyText
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.launch

/** A text's layout and where it sits, registered under [source] while text selection is on. */
class SelectableTextLayout(
    val source: Any,
    val layoutResult: TextLayoutResult,
    val coordinates: LayoutCoordinates,
)

/** Any object that identifies one text in the selection map. */
typealias SelectableTextLayoutKey = Any

/** Collects the plain body's layout and its coordinates, which arrive in either order. */
class SelectableTextLayoutTracker {
    private var layout: TextLayoutResult? = null
    val layoutResult: TextLayoutResult? get() = layout

    private var placed: LayoutCoordinates? = null
    val coordinates: LayoutCoordinates? get() = placed

    /** True once the selection modifier has placed the text. */
    val hasSelection: Boolean get() = placed != null

    fun setCoordinates(coordinates: LayoutCoordinates) {
        placed = coordinates
    }

    fun setLayoutResult(result: TextLayoutResult) {
        layout = result
    }
}

/** The word under [windowPosition] in the first layout that contains it, or null. */
fun textSelectionSeedRange(layouts: Collection<SelectableTextLayout>, windowPosition: Offset?): TextRange? {
    if (windowPosition == null) return null
    for (layout in layouts) {
        if (!layout.coordinates.isAttached) continue
        val local = layout.coordinates.windowToLocal(windowPosition)
        if (!Rect(Offset.Zero, layout.coordinates.size.toSize()).contains(local)) continue
        val word = layout.layoutResult.getWordBoundary(layout.layoutResult.getOffsetForPosition(local))
        return word.takeUnless { it.collapsed }
    }
    return null
}

/** The screen's clipboard, which calls [onCopied] after each copy. */
@Composable
fun rememberExitOnCopyClipboard(onCopied: () -> Unit): Clipboard {
    val clipboard = LocalClipboard.current
    return remember(clipboard, onCopied) {
        object : Clipboard by clipboard {
            override suspend fun setClipEntry(clipEntry: ClipEntry?) {
                clipboard.setClipEntry(clipEntry)
                if (clipEntry != null) onCopied()
            }
        }
    }
}

/** The text selected in this state, one line per selected text. */
fun SelectionState.activeMessageText(): String = selectedTexts.joinToString("\n") { it.text }

@Composable
fun ExpandedMessageTextSelectionAction(
    selectionState: SelectionState,
    content: @Composable () -> Unit,
) {
    SelectionContainer(state = selectionState, content = content)
}

/**
 * Selectable message text whose copies go to [clipboard]; accessibility's copy action copies
 * [selectedText] of the selection.
 */
@Composable
fun MessageSelectionContainer(
    clipboard: Clipboard,
    selectionState: SelectionState?,
    selectedText: (SelectionState) -> String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val state = selectionState ?: rememberSelectionState()
    val scope = rememberCoroutineScope()
    CompositionLocalProvider(LocalClipboard provides clipboard) {
        SelectionContainer(
            state = state,
            modifier = modifier.semantics {
                copyText {
                    val text = selectedText(state)
                    if (text.isNotEmpty()) {
                        scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(null, text))) }
                    }
                    text.isNotEmpty()
                }
            },
            content = content,
        )
    }
}
