package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppMessageRecordFfi

/** Reactions of one emoji on one message. */
data class EmojiReactionCount(val emoji: String, val count: Int, val mine: Boolean)

data class ReactionSummary(val byEmoji: List<EmojiReactionCount>)

/** A record as the timeline projects it. */
data class ProjectedMessage(
    val record: AppMessageRecordFfi,
    val deleted: Boolean,
    val invalidationStatus: String?,
    val reactions: ReactionSummary,
)

object TimelineProjector {
    fun displayBody(projected: ProjectedMessage, copy: MessageTextCopy): String =
        if (projected.deleted) copy.messageDeleted else MessageProjector.displayBody(projected.record, copy)
}
