package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupRelay
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EmojiReactionCount
import dev.ipf.whitenoise.android.core.MessageTextCopy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** I open the chat with Bob (so I am its admin); Bob's device shares the relay. */
@RunWith(RobolectricTestRunner::class)
class ConversationControllerTest {
    private val relay = GroupRelay()
    private val me = WhiteNoiseAppState(relay = relay)
    private val bob = WhiteNoiseAppState(relay = relay)
    private val bobHex = bob.activeAccountPubkeyHex!!
    private val mine = me.openChat(listOf(bobHex))
    private val bobs = bob.openChat(listOf(me.activeAccountPubkeyHex!!))

    private fun e(id: String, marker: String? = null) = listOf(MessageTagFfi(listOfNotNull("e", id, marker?.let { "" }, marker)))
    private fun texts(chat: ConversationController) = chat.timeline.map { chat.displayedText(it.record) }

    @Test
    fun sendReplyAndEdit() = runBlocking {
        mine.sendMessage("  hello  ") {}
        mine.sendMessage(" ") {}
        val hello = bobs.timeline.single().record
        bobs.replyingTo = hello
        var accepted = false
        bobs.sendMessage("hi back") { accepted = true }
        assertTrue(accepted)
        assertNull(bobs.replyingTo)
        assertEquals(hello.messageIdHex, mine.replyTargetId(mine.timeline[1].record))
        mine.editingMessageId = hello.messageIdHex
        mine.sendMessage("hello all") {}
        relay.publish(mine.chatId, bobHex, "not yours", tags = e(hello.messageIdHex, "edit")) // ignored
        assertNull(mine.editingMessageId)
        assertEquals(listOf("hello all", "hi back"), texts(bobs))
        assertEquals(listOf("hello all"), bobs.editsByTarget.getValue(hello.messageIdHex).history.map { it.text })
        val copy = MessageTextCopy("deleted", "photo", "video", "voice", "file")
        assertEquals(ReplyDisplay(me.activeAccountPubkeyHex!!, "hello all", null), mine.replyPreview(mine.timeline[1], copy))
    }

    @Test
    fun reactAndUnreact() = runBlocking {
        mine.sendMessage("hello") {}
        val hello = mine.timeline.single().record
        val id = hello.messageIdHex
        mine.toggleReaction("👍", hello)
        bobs.toggleReaction("👍", hello)
        relay.publish(mine.chatId, bobHex, "👍", kind = 7uL, tags = e(id)) // a repeat counts once
        bobs.toggleReaction("❤️", hello)
        assertEquals(listOf(EmojiReactionCount("👍", 2, true), EmojiReactionCount("❤️", 1, false)), mine.reactions[id])
        assertEquals(mine.reactions[id], mine.timeline.single().projected!!.reactions.byEmoji)
        mine.toggleReaction("👍", hello)
        bobs.sendReaction(hello, "❤️")
        assertEquals(listOf(ReactionParticipant(bobHex, "👍", false)), mine.reactionParticipantsFor(id))
        mine.toggleReaction("👍", hello)
        assertEquals(listOf(EmojiReactionCount("👍", 2, true)), mine.reactions[id])
    }

    @Test
    fun deleteOwnAndAsAdminButNotAnothersAsMember() = runBlocking {
        mine.sendMessage("mine") {}
        bobs.sendMessage("bob one") {}
        bobs.sendMessage("bob two") {}
        val (m, b1, b2) = bobs.timeline.map { it.record }
        assertTrue(mine.isSelfAdmin)
        assertFalse(bobs.isSelfAdmin)
        bobs.deleteMessage(m)
        assertEquals(Notice(R.string.error_delete_not_allowed, true), bob.notice)
        relay.publish(mine.chatId, bobHex, "", kind = 5uL, tags = e(m.messageIdHex)) // ignored
        bobs.deleteMessage(b1)
        mine.deleteMessage(b2)
        assertEquals(setOf(b1.messageIdHex, b2.messageIdHex), bobs.deletedMessageIds)
        assertEquals(listOf(false, true, true), mine.timeline.map { it.projected!!.deleted })
    }

    @Test
    fun hideIsForThisDeviceOnly() = runBlocking {
        bobs.sendMessage("one") {}
        bobs.sendMessage("two") {}
        mine.hideMessageForMe(mine.timeline[0].record.messageIdHex)
        assertEquals(listOf("two"), texts(mine))
        assertEquals(listOf("one", "two"), texts(bobs))
    }

    @Test
    fun failedSendIsRetriedOrDiscarded() = runBlocking {
        relay.online = false
        mine.sendMessage("one") {}
        mine.sendMessage("two") {}
        assertEquals(listOf(MessageStatus.Failed, MessageStatus.Failed), mine.timeline.map { it.status })
        mine.onRetryFailed(mine.timeline[0])
        assertEquals(Notice(R.string.error_action_failed, true), me.notice)
        relay.online = true
        mine.onRetryFailed(mine.timeline[0])
        mine.discardFailedSend(mine.timeline[1])
        assertEquals(listOf("one" to MessageStatus.Sent), mine.timeline.map { it.record.plaintext to it.status })
        assertEquals(listOf("one"), texts(bobs))
    }

    @Test
    fun forwardGoesToTwoChats() {
        val carol = WhiteNoiseAppState(relay = relay)
        val withCarol = me.openChat(listOf(carol.activeAccountPubkeyHex!!))
        me.forwardText(listOf(mine.chatId, withCarol.chatId), "look")
        assertEquals(listOf("look"), texts(bobs))
        assertEquals(listOf("look"), texts(carol.openChat(listOf(me.activeAccountPubkeyHex!!))))
    }
}
