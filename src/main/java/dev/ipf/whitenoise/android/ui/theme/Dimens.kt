package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing steps used across screens. */
object Dimens {
    val spaceXs = 4.dp
    val spaceSm = 8.dp
    val spaceMd = 12.dp
    val spaceLg = 16.dp
}
