package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** The composer's text field value, held by the screen so it outlives the composer. */
@Stable
class ComposerTextState {
    var value by mutableStateOf(TextFieldValue(""))

    val text: String get() = value.text

    /** The message whose edit the text was last seeded for, so a second composer doesn't seed it again. */
    var editedMessageId: String? = null

    /** Replaces the text and puts the cursor at its end. */
    fun setText(text: String) {
        value = TextFieldValue(text, TextRange(text.length))
    }
}

@Composable
fun rememberComposerTextState(): ComposerTextState = remember { ComposerTextState() }
