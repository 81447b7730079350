package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser

object MessageProjector {
    fun isDeleted(messageIdHex: String, deletedMessageIds: Set<String>): Boolean =
        messageIdHex in deletedMessageIds

    /** The body shown for a live record: its plaintext, or its first attachment's label when that is blank. */
    fun displayBody(record: AppMessageRecordFfi, copy: MessageTextCopy): String {
        if (record.plaintext.isNotBlank()) return record.plaintext
        val attachment = MediaReferenceParser.parseAllImetaTags(record.tags).firstOrNull() ?: return ""
        return when {
            MediaReferenceParser.isImageMedia(attachment) -> copy.photo
            MediaReferenceParser.isVideoMedia(attachment) -> copy.video
            MediaReferenceParser.isAudioMedia(attachment) -> copy.voiceMessage
            else -> copy.file
        }
    }

    /** What forwarding sends: the edited body when given, else the plaintext; null when blank. */
    fun forwardableText(record: AppMessageRecordFfi, body: String?): String? =
        (body ?: record.plaintext).takeIf { it.isNotBlank() }
}
