package dev.ipf.whitenoise.android.state

import androidx.annotation.StringRes
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.ipf.marmotkit.GroupRelay
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.core.RecipientSearch
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's state: the signed-in account, its chats and their controllers, profiles, settings and
 * what is presented to the user. Mutations run on [scope]. Devices that share one [relay] see each
 * other's messages and profile names.
 */
class WhiteNoiseAppState(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    val relay: GroupRelay = GroupRelay(),
) {
    /**
     * Sign-in stand-in: the account is made at start from 32 random bytes as its public key (the
     * signer that would hold a real key pair is not reached).
     */
    val activeAccount: Account? = ByteArray(32).also(SecureRandom()::nextBytes)
        .joinToString("") { "%02x".format(it) }.let { Account(it, Nip19.hexToNpub(it)) }
    val activeAccountPubkeyHex: String? get() = activeAccount?.accountIdHex
    var chatListItems by mutableStateOf(emptyList<ChatListItem>())
        private set
    var profileRevisionForCompose by mutableIntStateOf(0)
        private set
    var themeMode by mutableStateOf(ThemeMode.System)
    var enterKeyBehavior by mutableStateOf(EnterKeyBehavior.Send)
    private val mediaVault = MediaVault()
    val vault: State<MediaVault?> = mutableStateOf(mediaVault)

    /** The last notice presented, shown by the start as a snackbar. */
    var notice by mutableStateOf<Notice?>(null)
        private set

    /** The npub whose profile is presented, shown by the start as a sheet; null when none. */
    var presentedProfileNpub by mutableStateOf<String?>(null)
        private set

    /** Custom ARGB colour of one's own bubbles, by chat; none by default. */
    val bubbleColorsArgb = mutableStateMapOf<String, Long>()
    private val controllers = HashMap<String, ConversationController>()
    private val profileNames = mutableStateMapOf<String, String>()
    private val drafts = mutableStateMapOf<String, String>()

    init {
        relay.subscribeProfiles { accountIdHex, name ->
            profileNames[accountIdHex] = name
            profileRevisionForCompose++
        }
    }

    fun controllerFor(groupIdHex: String): ConversationController =
        controllers[groupIdHex] ?: error("no chat $groupIdHex")

    /** Creates (or finds) the chat with these accounts and returns its controller. */
    fun openChat(memberAccountIdHexes: List<String>): ConversationController {
        val self = activeAccountPubkeyHex ?: error("not signed in")
        val relayGroup = relay.openGroup(memberAccountIdHexes, self)
        controllers[relayGroup.groupIdHex]?.let { return it }
        val members = relayGroup.memberAccountIdHexes
        val chat = ChatGroup(relayGroup.groupIdHex) { members.filterNot { it == self }.joinToString(", ") { displayName(it) } }
        return ConversationController(this, relayGroup, chat).also {
            controllers[chat.groupIdHex] = it
            chatListItems = chatListItems + ChatListItem(chat, members)
        }
    }

    fun deriveRecipientCandidates(activeHex: String?): List<RecipientSearch.Candidate> =
        chatListItems.flatMap { it.memberAccountIdHexes }.distinct()
            .filterNot { it.equals(activeHex, ignoreCase = true) }
            .map { RecipientSearch.Candidate(it, displayName(it), npub(it)) }

    fun displayName(accountIdHex: String): String =
        profileNames[accountIdHex.lowercase()] ?: IdentityFormatter.short(npub(accountIdHex))

    fun npub(accountIdHex: String): String = Nip19.hexToNpub(accountIdHex.lowercase())

    /** Always null: profile pictures live on servers that are not reached. */
    fun avatarUrl(accountIdHex: String): String? = null

    fun mentionDisplayName(bech32: String): String =
        accountIdHexForMention(bech32)?.let(::displayName) ?: IdentityFormatter.short(bech32.removePrefix("nostr:"))

    fun accountIdHexForMention(bech32: String): String? = Nip19.npubToHex(bech32.trim().removePrefix("nostr:"))

    fun isRosterMember(bech32: String, members: List<AppMemberReadModel>): Boolean {
        val hex = accountIdHexForMention(bech32) ?: return false
        return members.any { it.accountIdHex.equals(hex, ignoreCase = true) }
    }

    fun resolveMentionParticipant(bech32: String): AppMemberReadModel? {
        val hex = accountIdHexForMention(bech32) ?: return null
        return controllers.values.firstNotNullOfOrNull { chat ->
            chat.members.firstOrNull { it.accountIdHex.equals(hex, ignoreCase = true) }
        }
    }

    fun resolveBlossomData(vault: MediaVault?, url: String): ByteArray? = vault?.get(url)

    fun present(@StringRes resId: Int, error: Boolean = false) {
        notice = Notice(resId, error)
    }

    fun dismissNotice() {
        notice = null
    }

    fun presentProfile(npub: String) {
        presentedProfileNpub = npub.removePrefix("nostr:")
    }

    fun presentNostrProfile(bech32: String) = presentProfile(bech32)

    fun dismissProfile() {
        presentedProfileNpub = null
    }

    fun effectiveBubbleColorArgb(theme: BubbleTheme, side: BubbleSide, groupIdHex: String): Long? =
        if (side == BubbleSide.Mine) bubbleColorsArgb[groupIdHex] else null

    fun draftFor(groupIdHex: String): String? = drafts[groupIdHex]

    fun setDraft(groupIdHex: String, text: String) {
        if (text.isEmpty()) drafts.remove(groupIdHex) else drafts[groupIdHex] = text
    }

    /** Runs [block] on the app's scope; a failure is presented as an error notice. */
    fun launchMutation(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                present(R.string.error_action_failed, error = true)
            }
        }
    }

    fun forwardText(targetGroupIds: List<String>, text: String) = launchMutation {
        targetGroupIds.forEach { controllerFor(it).sendNew(text, emptyList()) }
    }

    /** Sends the media again into [chatId]; a local [filePath] is read into this device's vault first. */
    fun retryMediaSend(
        mediaRef: String,
        filename: String,
        mediaType: String,
        attachmentJson: String,
        caption: String,
        filePath: String?,
        chatId: String,
    ) = launchMutation {
        val bytes = filePath?.let { File(it).readBytes() }?.also { mediaVault.put(mediaRef, it) } ?: mediaVault.get(mediaRef)
        controllerFor(chatId).sendMedia(mediaRef, filename, mediaType, attachmentJson, caption, filePath, bytes?.size?.toLong() ?: 0L)
    }
}
