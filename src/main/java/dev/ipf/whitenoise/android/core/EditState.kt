package dev.ipf.whitenoise.android.core

/** One edit of a message. */
data class MessageEdit(val text: String, val editedAt: ULong)

/** The edits of one message, oldest first. */
data class EditState(val history: List<MessageEdit>) {
    val latestText: String get() = history.last().text
    val count: Int get() = history.size
}
