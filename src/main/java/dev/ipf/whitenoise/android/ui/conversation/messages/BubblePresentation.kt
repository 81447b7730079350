package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** A bubble's colours as unsigned 32-bit ARGB values. */
data class BubblePresentation(
    val backgroundArgb: Long,
    val contentArgb: Long,
    val mentionAccentArgb: Long,
)

/** The theme colours a bubble can take, as unsigned 32-bit ARGB values. */
data class BubblePresentationTokens(
    val errorContainerArgb: Long,
    val onErrorContainerArgb: Long,
    val surfaceVariantArgb: Long,
    val onSurfaceVariantArgb: Long,
    val primaryContainerArgb: Long,
    val onPrimaryContainerArgb: Long,
    val primaryArgb: Long,
)

private const val BLACK_ARGB = 0xFF000000L
private const val WHITE_ARGB = 0xFFFFFFFFL

/**
 * Invalidated beats deleted, deleted beats a custom colour, and a custom colour beats the theme.
 * On a custom colour the text is black or white, whichever reads better.
 */
fun resolveBubblePresentationArgb(
    invalidated: Boolean,
    projectedDeleted: Boolean,
    amoledSurface: Boolean,
    isMine: Boolean,
    customBubbleColorArgb: Long?,
    palette: BubblePresentationTokens,
): BubblePresentation = when {
    invalidated -> BubblePresentation(
        palette.errorContainerArgb,
        palette.onErrorContainerArgb,
        palette.onErrorContainerArgb,
    )
    projectedDeleted -> BubblePresentation(
        palette.surfaceVariantArgb,
        palette.onSurfaceVariantArgb,
        palette.primaryArgb,
    )
    customBubbleColorArgb != null -> {
        val content = if (customBubbleColorArgb.colorFromArgb().luminance() > 0.5f) BLACK_ARGB else WHITE_ARGB
        BubblePresentation(customBubbleColorArgb, content, content)
    }
    // AMOLED bubbles stay black; their border carries the side's accent.
    amoledSurface -> BubblePresentation(BLACK_ARGB, WHITE_ARGB, palette.primaryArgb)
    isMine -> BubblePresentation(
        palette.primaryContainerArgb,
        palette.onPrimaryContainerArgb,
        palette.primaryArgb,
    )
    else -> BubblePresentation(
        palette.surfaceVariantArgb,
        palette.onSurfaceVariantArgb,
        palette.primaryArgb,
    )
}

/** The colour of an ARGB value held in the low 32 bits. */
fun Long.colorFromArgb(): Color = Color(this)
