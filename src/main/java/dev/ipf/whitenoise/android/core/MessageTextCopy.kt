package dev.ipf.whitenoise.android.core

/** Labels that message bodies and reply previews use, filled from strings by rememberMessageTextCopy. */
data class MessageTextCopy(
    val messageDeleted: String,
    val photo: String,
    val video: String,
    val voiceMessage: String,
    val file: String,
)
