package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.ui.geometry.Offset

/** The message whose context menu a gesture asks for, and where (window position, if known). */
data class MessageActionContextState(val anchor: Offset?, val messageIdHex: String)
