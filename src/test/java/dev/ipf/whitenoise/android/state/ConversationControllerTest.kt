/*
 * Two app states share one relay, each with a chat to the other. The test checks that edits and
 * deletions by someone other than the author have no effect.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** I open the chat with Bob (so I am its admin); Bob's device shares the relay. */
@RunWith(RobolectricTestRunner::class)
class ConversationControllerTest {
    private val me = WhiteNoiseAppState()
    private val bob = WhiteNoiseAppState(relay = me.relay)
    private val bobHex = bob.activeAccountPubkeyHex!!
    private val mine = me.openChat(listOf(bobHex))
    private val bobs = bob.openChat(listOf(me.activeAccountPubkeyHex!!))

    /**
     * Builds a single e tag, adding an empty third entry and the marker only when a marker is
     * given.
     */
    private fun e(id: String, marker: String? = null) = listOf(MessageTagFfi(listOfNotNull("e", id, marker?.let { "" }, marker)))

    @Test
    fun onlyTheAuthorEditsAndAMemberCannotDeleteAnothersMessage() = runBlocking {
        mine.sendMessage("mine") {}
        val m = bobs.timeline.single().record
        // Bob's edit and kind-5 deletion of my message go straight to the relay. Then his
        // controller is asked to delete the message, which must end in a not-allowed error notice.
        me.relay.publish(mine.chatId, bobHex, "not yours", tags = e(m.messageIdHex, "edit"))
        me.relay.publish(mine.chatId, bobHex, "", kind = 5uL, tags = e(m.messageIdHex))
        bobs.deleteMessage(m)
        assertEquals(Notice(R.string.error_delete_not_allowed, true), bob.notice)
        assertEquals(listOf("mine"), mine.timeline.map { mine.displayedText(it.record) })
        assertEquals(emptySet<String>(), mine.deletedMessageIds)
    }
}
