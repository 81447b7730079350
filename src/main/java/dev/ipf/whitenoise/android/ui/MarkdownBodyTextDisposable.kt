package dev.ipf.whitenoise.android.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, reports this key with both values null. A null reporter makes dispose do nothing.
 */
private class MarkdownBodyTextDisposable(
    private val reporter: ((Int, Float?, Float?) -> Unit)?,
    private val key: Int,
) : DisposableEffectResult {
    override fun dispose() {
        reporter?.invoke(key, null, null)
    }
}
