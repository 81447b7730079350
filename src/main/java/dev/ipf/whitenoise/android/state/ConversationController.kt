package dev.ipf.whitenoise.android.state

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.marmotkit.RelayGroup
import dev.ipf.marmotkit.RelayOfflineException
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.EmojiReactionCount
import dev.ipf.whitenoise.android.core.MessageEdit
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.core.ProjectedMessage
import dev.ipf.whitenoise.android.core.ReactionSummary
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.ui.conversation.messages.MessageActionContextState

private const val KIND_CHAT = 9uL
private const val KIND_REACTION = 7uL
private const val KIND_DELETION = 5uL
private const val REPLY = "reply"
private const val EDIT = "edit"

/** The target of the record's first `["e", id, relay, marker]` tag with [marker] (none for reactions and deletions). */
private fun AppMessageRecordFfi.eTarget(marker: String? = null): String? = tags.firstOrNull {
    it.values.getOrNull(0) == "e" && it.values.getOrNull(3)?.ifEmpty { null } == marker
}?.values?.getOrNull(1)

private fun eTag(id: String, marker: String? = null) =
    MessageTagFfi(if (marker == null) listOf("e", id) else listOf("e", id, "", marker))

/**
 * One chat. The group's records arrive from the relay in order; chat messages are the timeline's
 * rows, while reactions, deletions and edits update the messages they point at. A deletion counts
 * when its sender wrote the target or is the group's admin; an edit when its sender wrote the target.
 */
class ConversationController(
    private val appState: WhiteNoiseAppState,
    private val relayGroup: RelayGroup,
    val group: ChatGroup,
) {
    private class Folded(
        val byId: Map<String, AppMessageRecordFfi>,
        val deleted: Set<String>,
        val edits: Map<String, EditState>,
        val liveReactions: List<AppMessageRecordFfi>,
    ) {
        /** One per message, sender and emoji: a reaction received twice counts once. */
        val reactions = liveReactions.distinctBy { Triple(it.eTarget(), it.sender.lowercase(), it.plaintext) }
    }

    private val relay get() = appState.relay
    private val records = mutableStateListOf<AppMessageRecordFfi>()
    private val failed = mutableStateListOf<TimelineMessage>()
    private var hidden by mutableStateOf(emptySet<String>())
    private val pendingAttachments = mutableStateMapOf<String, List<PendingAttachment>>()
    private var memberHexes by mutableStateOf(relayGroup.memberAccountIdHexes)

    val chatId: String get() = group.groupIdHex
    var replyingTo by mutableStateOf<AppMessageRecordFfi?>(null)
    var editingMessageId by mutableStateOf<String?>(null)
    var onMessageDoubleTap: ((MessageActionContextState) -> Unit)? = null

    init {
        relay.subscribe(chatId) { records += it }
    }

    private val folded = derivedStateOf {
        val byId = records.associateBy { it.messageIdHex }
        val deleted = records.filter { it.kind == KIND_DELETION }.mapNotNull { deletion ->
            deletion.eTarget()?.takeIf { target ->
                byId[target]?.sender.equals(deletion.sender, ignoreCase = true) ||
                    deletion.sender.equals(relayGroup.adminAccountIdHex, ignoreCase = true)
            }
        }.toSet()
        val edits = records.filter { it.kind == KIND_CHAT }.mapNotNull { edit ->
            edit.eTarget(EDIT)?.takeIf { byId[it]?.sender.equals(edit.sender, ignoreCase = true) }?.let { it to edit }
        }.groupBy({ it.first }, { MessageEdit(it.second.plaintext, it.second.recordedAt) }).mapValues { EditState(it.value) }
        val reactions = records.filter { it.kind == KIND_REACTION && it.messageIdHex !in deleted && it.eTarget() != null }
        Folded(byId, deleted, edits, reactions)
    }

    private val reactionCounts = derivedStateOf {
        folded.value.reactions.groupBy { it.eTarget()!! }.mapValues { (_, onMessage) ->
            onMessage.groupBy { it.plaintext }.map { (emoji, by) -> EmojiReactionCount(emoji, by.size, by.any(::isMessageMine)) }
        }
    }

    private val timelineState = derivedStateOf {
        val deleted = folded.value.deleted
        val counts = reactionCounts.value
        val sent = records.filter { it.kind == KIND_CHAT && it.eTarget(EDIT) == null }.map { TimelineMessage(it) }
        val sentIds = sent.mapTo(HashSet()) { it.record.messageIdHex }
        (sent + failed.filter { it.record.messageIdHex !in sentIds })
            .filter { it.record.messageIdHex !in hidden }
            .sortedBy { it.record.recordedAt }
            .map {
                val id = it.record.messageIdHex
                val target = it.record.eTarget(REPLY)?.let(folded.value.byId::get)
                it.copy(
                    projected = ProjectedMessage(it.record, id in deleted, null, ReactionSummary(counts[id].orEmpty())),
                    replyTarget = target?.let { t -> (t.messageIdHex in deleted) to displayedText(t) },
                )
            }
    }

    private val mediaState = derivedStateOf {
        timeline.associate { it.record.messageIdHex to MediaReferenceParser.parseAllImetaTags(it.record.tags) }
            .filterValues { it.isNotEmpty() }
    }

    val timeline: List<TimelineMessage> get() = timelineState.value
    val members: List<AppMemberReadModel>
        get() = memberHexes.map { hex ->
            AppMemberReadModel(hex, appState.npub(hex), appState.displayName(hex), hex == relayGroup.adminAccountIdHex)
        }

    /** The members come with the group, so they are always known. */
    val membersLoaded: Boolean get() = true
    val isSelfAdmin: Boolean get() = relayGroup.adminAccountIdHex.equals(appState.activeAccountPubkeyHex, ignoreCase = true)
    val editsByTarget: Map<String, EditState> get() = folded.value.edits
    val deletedMessageIds: Set<String> get() = folded.value.deleted
    val reactions: Map<String, List<EmojiReactionCount>> get() = reactionCounts.value
    val mediaReferences: Map<String, List<MediaAttachmentReferenceFfi>> get() = mediaState.value

    /** True while this chat, made by another member's device, is neither accepted nor declined here. */
    var invitePending by mutableStateOf(!isSelfAdmin)
        private set

    fun isMessageMine(record: AppMessageRecordFfi): Boolean =
        record.sender.equals(appState.activeAccountPubkeyHex, ignoreCase = true)

    fun reactionParticipantsFor(messageIdHex: String): List<ReactionParticipant> =
        folded.value.reactions.filter { it.eTarget() == messageIdHex }
            .map { ReactionParticipant(it.sender, it.plaintext, isMessageMine(it)) }

    /** The message that [record] replies to, if any. */
    fun replyTargetId(record: AppMessageRecordFfi): String? = record.eTarget(REPLY)

    fun pendingAttachmentsList(messageIdHex: String): List<PendingAttachment> = pendingAttachments[messageIdHex].orEmpty()

    fun replyPreview(item: TimelineMessage, copy: MessageTextCopy): ReplyDisplay? {
        val targetId = item.record.eTarget(REPLY) ?: return null
        return folded.value.byId[targetId]?.let { replyDisplay(it, copy) }
    }

    /** What a reply preview (or the composer's reply banner) shows of [target]: as its bubble does, edited or deleted. */
    fun replyDisplay(target: AppMessageRecordFfi, copy: MessageTextCopy): ReplyDisplay {
        if (target.messageIdHex in deletedMessageIds) return ReplyDisplay(target.sender, copy.messageDeleted, null)
        val kind = MediaReferenceParser.parseAllImetaTags(target.tags).firstOrNull()?.let {
            when {
                MediaReferenceParser.isImageMedia(it) -> "image"
                MediaReferenceParser.isVideoMedia(it) -> "video"
                MediaReferenceParser.isAudioMedia(it) -> "audio"
                else -> "file"
            }
        }
        val label = mapOf("image" to copy.photo, "video" to copy.video, "audio" to copy.voiceMessage, "file" to copy.file)
        return ReplyDisplay(target.sender, displayedText(target).ifBlank { label[kind].orEmpty() }, kind)
    }

    /** The text shown for a record: its latest edit, else its plaintext. */
    fun displayedText(record: AppMessageRecordFfi): String =
        editsByTarget[record.messageIdHex]?.latestText ?: record.plaintext

    /** Sends [text]: a reply when replyingTo is set, an edit when editingMessageId is set. */
    suspend fun sendMessage(text: String, onAccepted: () -> Unit) {
        val body = text.trim()
        if (body.isEmpty()) return
        val editing = editingMessageId
        if (editing != null) {
            publish(KIND_CHAT, body, listOf(eTag(editing, EDIT)))
            editingMessageId = null
        } else {
            val tags = replyingTo?.let { listOf(eTag(it.messageIdHex, REPLY)) }.orEmpty()
            replyingTo = null
            sendNew(body, tags)
        }
        onAccepted()
    }

    suspend fun acceptInvite() {
        invitePending = false
    }

    /** Declines the invite: leaves the group, so this account is no longer among its members. */
    suspend fun declineInvite() {
        memberHexes = relay.leaveGroup(chatId, self()).memberAccountIdHexes
        invitePending = false
    }

    suspend fun toggleReaction(emoji: String, record: AppMessageRecordFfi) {
        val own = ownReactions(record, emoji)
        if (own.isEmpty()) publish(KIND_REACTION, emoji, listOf(eTag(record.messageIdHex))) else own.forEach(::retract)
    }

    /** Removes one's own [emoji] reaction (the reaction sheet's remove). */
    suspend fun sendReaction(record: AppMessageRecordFfi, emoji: String) {
        ownReactions(record, emoji).forEach(::retract)
    }

    suspend fun deleteMessage(record: AppMessageRecordFfi) {
        val id = record.messageIdHex
        if (!canDeleteMessageForEveryone(true, isMessageMine(record), isSelfAdmin, id, id in deletedMessageIds)) {
            appState.present(R.string.error_delete_not_allowed, error = true)
            return
        }
        retract(record)
    }

    fun hideMessageForMe(messageIdHex: String) {
        hidden = hidden + messageIdHex
    }

    /** Publishes the failed record again (same id); while the relay is offline it stays failed and this throws. */
    suspend fun retrySend(item: TimelineMessage) {
        relay.publish(item.record)
        discardFailedSend(item)
    }

    fun onRetryFailed(item: TimelineMessage) {
        appState.launchMutation { retrySend(item) }
    }

    fun discardFailedSend(item: TimelineMessage) {
        failed.removeAll { it.record.messageIdHex == item.record.messageIdHex }
        pendingAttachments.remove(item.record.messageIdHex)
    }

    /** Uploads a failed media send again; a message without media is sent again as it is. */
    suspend fun retryUpload(item: TimelineMessage) {
        val mediaRef = item.failedMediaRef ?: return retrySend(item)
        sendMedia(
            mediaRef, item.failedMediaFilename!!, item.failedMediaMediaType!!, item.failedMediaAttachmentJson!!,
            item.failedMediaDraft!!.plaintext, item.failedFilePath,
            pendingAttachmentsList(item.record.messageIdHex).sumOf { it.sizeBytes },
        )
    }

    /** The pending block's retry: uploads its attachments again. */
    suspend fun applyMediaBlockAction(item: TimelineMessage) = retryUpload(item)

    /** Sends a new chat message; when the relay refuses, it stays in the timeline as failed. */
    internal fun sendNew(text: String, tags: List<MessageTagFfi>) {
        val record = relay.newRecord(chatId, self(), KIND_CHAT, text, tags)
        if (!tryPublish(record)) failed += TimelineMessage(record, status = MessageStatus.Failed)
    }

    /**
     * Sends a media message (an `imeta` tag for [mediaRef]). A failed send stays as a pending upload:
     * a `_media_pending` tag in place of the imeta, its attachment pending, the fields kept for the retry.
     */
    internal fun sendMedia(
        mediaRef: String,
        filename: String,
        mediaType: String,
        attachmentJson: String,
        caption: String,
        filePath: String?,
        sizeBytes: Long,
    ) {
        failed.filter { it.failedMediaRef == mediaRef }.forEach(::discardFailedSend)
        val imeta = MessageTagFfi(listOf("imeta", "url $mediaRef", "m $mediaType", "filename $filename", "size $sizeBytes"))
        val record = relay.newRecord(chatId, self(), KIND_CHAT, caption, listOf(imeta))
        if (!tryPublish(record)) {
            val pending = record.copy(tags = listOf(MessageTagFfi(listOf("_media_pending", mediaRef))))
            pendingAttachments[pending.messageIdHex] = listOf(PendingAttachment(filename, mediaType, sizeBytes, null, null))
            failed += TimelineMessage(
                pending, status = MessageStatus.Failed, failedFilePath = filePath, failedMediaRef = mediaRef,
                failedMediaFilename = filename, failedMediaMediaType = mediaType,
                failedMediaAttachmentJson = attachmentJson, failedMediaDraft = MessageDraft(caption),
            )
        }
    }

    /** Each of one's own live [emoji] records on [record], a repeat included. */
    private fun ownReactions(record: AppMessageRecordFfi, emoji: String) = folded.value.liveReactions.filter {
        it.eTarget() == record.messageIdHex && it.plaintext == emoji && isMessageMine(it)
    }

    /** Deletes [record] for everyone: a kind 5 pointing at it. */
    private fun retract(record: AppMessageRecordFfi) = publish(KIND_DELETION, "", listOf(eTag(record.messageIdHex)))

    private fun publish(kind: ULong, plaintext: String, tags: List<MessageTagFfi>) =
        relay.publish(relay.newRecord(chatId, self(), kind, plaintext, tags))

    private fun tryPublish(record: AppMessageRecordFfi): Boolean =
        try {
            relay.publish(record)
            true
        } catch (e: RelayOfflineException) {
            false
        }

    private fun self(): String = appState.activeAccountPubkeyHex ?: error("not signed in")
}
