package dev.ipf.whitenoise.android.state

import androidx.annotation.StringRes
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.ProjectedMessage

/** Send states of an own message. */
enum class MessageStatus { Sent, Failed }

/** A file that is still uploading for a message. */
data class PendingAttachment(
    val fileName: String,
    val mediaType: String,
    val sizeBytes: Long,
    val dim: String?,
    val thumbhash: String?,
)

/** The text that was typed with a media send that failed. */
data class MessageDraft(val plaintext: String)

data class TimelineMessage(
    val record: AppMessageRecordFfi,
    val projected: ProjectedMessage? = null,
    val status: MessageStatus = MessageStatus.Sent,
    val failedFilePath: String? = null,
    val failedMediaRef: String? = null,
    val failedMediaFilename: String? = null,
    val failedMediaMediaType: String? = null,
    val failedMediaAttachmentJson: String? = null,
    val failedMediaDraft: MessageDraft? = null,
    /** Whether the message replied to is deleted, and its text; null when none is here. Its preview changes with it. */
    val replyTarget: Pair<Boolean, String>? = null,
)

data class ReactionParticipant(val accountIdHex: String, val emoji: String, val mine: Boolean)

data class AppMemberReadModel(
    val accountIdHex: String,
    val npub: String,
    val displayName: String,
    val isAdmin: Boolean,
)

/** What a reply preview shows of the message replied to; mediaKind is "image", "video", "audio", "file" or null. */
data class ReplyDisplay(val sender: String, val body: String, val mediaKind: String?)

data class Account(val accountIdHex: String, val npub: String)

/** A chat; its [name] is read from [currentName] each time, so it follows the members' profile names. */
class ChatGroup(val groupIdHex: String, private val currentName: () -> String) {
    val name: String get() = currentName()
}

data class ChatListItem(val group: ChatGroup, val memberAccountIdHexes: List<String>)

enum class BubbleSide { Mine, Other }

enum class ThemeMode { System, Light, Dark, Amoled }

enum class EnterKeyBehavior { Send, NewLine }

enum class BubbleTheme {
    Light, Dark, Amoled;

    companion object {
        fun resolve(themeMode: ThemeMode, systemDark: Boolean): BubbleTheme = when (themeMode) {
            ThemeMode.Amoled -> Amoled
            ThemeMode.Dark -> Dark
            ThemeMode.Light -> Light
            ThemeMode.System -> if (systemDark) Dark else Light
        }
    }
}

/** A message shown to the user (snackbar). */
data class Notice(@StringRes val resId: Int, val error: Boolean)

/** In-memory store of media blobs this device holds, by url. */
class MediaVault {
    private val blobs = HashMap<String, ByteArray>()

    fun get(url: String): ByteArray? = synchronized(blobs) { blobs[url] }

    fun put(url: String, bytes: ByteArray) {
        synchronized(blobs) { blobs[url] = bytes }
    }
}

fun canDeleteMessageForEveryone(
    canModerate: Boolean,
    mine: Boolean,
    selfIsAdmin: Boolean,
    targetMessageIdHex: String,
    targetDeleted: Boolean,
): Boolean = canModerate && targetMessageIdHex.isNotBlank() && !targetDeleted && (mine || selfIsAdmin)
