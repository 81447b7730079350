/*
 * Exercises bubbles inside the conversation screen for one chat with Bob. It covers body
 * formatting, mentions, times and status, edited, deleted and unverified states, and collapsing of
 * long text. It also covers swipe and double-tap, the long-press menu and its actions, reaction
 * details, multi-select, and failed sends. Bob's messages are published straight onto the app's
 * relay, while mine go through the chat's own send. Short helpers find nodes by text, optionally
 * as substrings, so each test reads as a sequence of user steps.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions.CopyText
import androidx.compose.ui.semantics.SemanticsActions.OnLongClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.core.ProjectedMessage
import dev.ipf.whitenoise.android.core.ReactionSummary
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.ConversationScreen
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.rememberComposerTextState
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Bubbles as the conversation screen shows them. I open the chat with Bob, so I am its admin. A tall
 * screen keeps every bubble composed; native graphics measure text, so line counts are real.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessageBubbleTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Each test gets a fresh app, so states such as hidden messages or quick-reaction choices
     * never leak between tests.
     */
    private val app = WhiteNoiseAppState()
    private val bob = "b0".repeat(32)
    /**
     * Bob's profile is published before the chat opens, so bubbles and dialogs can name him as
     * "Bob".
     */
    private val chat = app.run { relay.publishProfile(bob, "Bob"); openChat(listOf(bob)) }

    private fun show() = rule.setContent { WhiteNoiseTheme { ConversationScreen(app, chat) {} } }
    /**
     * Kind 9 is a chat message. The vararg becomes one "e" tag: a single id targets a reaction or
     * deletion, while (id, "", "edit") marks an edit. With no values, no tag is added.
     */
    private fun fromBob(text: String, vararg e: String, kind: ULong = 9uL) =
        app.relay.publish(chat.chatId, bob, text, kind, if (e.isEmpty()) emptyList() else listOf(MessageTagFfi(listOf("e", *e))))
    /**
     * The suspending send runs to completion inside the idle UI thread before the test continues.
     * Its trailing callback is left empty.
     */
    private fun send(text: String) = rule.runOnIdle { runBlocking { chat.sendMessage(text) {} } }
    /**
     * Opens a bubble's menu with a long press on the first node whose text contains the given
     * text.
     */
    private fun menu(text: String) = rule.onNodeWithText(text, substring = true).performTouchInput { longClick() }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun count(text: String, n: Int) = rule.onAllNodesWithText(text, substring = true).assertCountEquals(n)
    /**
     * Throws if no timeline record has exactly this plaintext.
     */
    private fun idOf(text: String) = chat.timeline.first { it.record.plaintext == text }.record.messageIdHex

    @Test
    fun showsBodyTimeStatusAndTheEditedAndDeletedStates() {
        // A message that mentions me. It should render bold without its asterisks, show the
        // mention as "@…", and carry one "Mentioned you" marker.
        fromBob("hi **there** nostr:${Nip19.hexToNpub(app.activeAccountPubkeyHex!!)}")
        send("mine")
        val draft = fromBob("draft")
        // An edit replaces "draft" with "final" in the bubble. The old text appears only in the
        // edit history.
        fromBob("final", draft.messageIdHex, "", "edit")
        val oops = fromBob("oops nostr:${app.npub(bob)}")
        // Three list lines, the middle one empty. All three must keep their bullet, giving three
        // "• " matches.
        fromBob("- a\n-\n- c")
        // A kind 5 deletes "oops". Its placeholder shows instead, and the avatar for the member it
        // mentioned disappears with it.
        fromBob("", oops.messageIdHex, kind = 5uL)
        show()
        count("hi there @", 1)
        count("**", 0)
        rule.onAllNodesWithContentDescription("Mentioned you").assertCountEquals(1)
        rule.onAllNodesWithContentDescription("Sent").assertCountEquals(1)
        // Each record's time is formatted as HH:mm in the device zone. Each distinct time must
        // appear as many times as records share it. For example, three records in the same minute
        // need three matching nodes.
        val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
        val times = chat.timeline.map { clock.format(Instant.ofEpochSecond(it.record.recordedAt.toLong())) }
        times.distinct().forEach { count(it, times.count(it::equals)) }
        count("This message was deleted", 1)
        count("oops", 0)
        // The deleted message shows no avatar of the member it mentioned; an empty list item keeps its bullet.
        rule.onAllNodesWithText("B").assertCountEquals(0)
        count("• ", 3)
        count("draft", 0)
        tap("Edited")
        rule.onNodeWithText("Edit history").assertExists()
        rule.onNodeWithText("draft").assertExists()
    }

    @Test
    fun invalidatedMessageShowsItsNoticeInsteadOfItsText() {
        val record = fromBob("forged")
        // Builds the item by hand with a projection given false and a reason string. The bubble
        // must then show the unverified notice instead of the body. The bubble is composed on its
        // own, without the screen.
        val item = TimelineMessage(record, ProjectedMessage(record, false, "bad signature", ReactionSummary(emptyList())))
        rule.setContent {
            WhiteNoiseTheme {
                MessageBubble(
                    item, chat, app, rememberComposerTextState(), false, false, false, {}, {}, false, false, {},
                    emptyList(), false, {}, {}, {}, {}, {}, ComposerGate.COMPOSER, false, {}, {}, emptyList(), false,
                )
            }
        }
        count("This message could not be verified", 1)
        count("forged", 0)
    }

    @Test
    fun messageOverEighteenLinesCollapsesAndReadMoreOpensTheFullView() {
        send("mine")
        // Eighteen lines stay whole; nineteen lines collapse. An edit that grows a message to
        // nineteen lines also collapses it, so two bubbles offer Read more.
        fromBob((1..18).joinToString("\n") { "short $it" })
        val long = fromBob((1..19).joinToString("\n") { "long $it" })
        val edited = fromBob("soon long")
        fromBob((1..19).joinToString("\n") { "edited $it" }, edited.messageIdHex, "", "edit")
        show()
        count("Read more", 2)
        // Index 0 is the "long" message and index 1 the edited one, in timeline order.
        fun readMore(i: Int) = rule.onAllNodesWithText("Read more")[i].performClick()
        // The full view's composer leaves an edit in progress as it is.
        menu("mine")
        tap("Edit")
        rule.onNode(hasSetTextAction()).performTextInput(" more")
        readMore(0)
        tap("Close")
        rule.onNode(hasSetTextAction()).assert(hasText("mine more"))
        rule.onNodeWithContentDescription("Cancel edit").performClick()
        readMore(1)
        // With the full view open, the last edited line is found twice.
        count("edited 19", 2)
        tap("Close")
        readMore(0)
        // The full view's actions act on the message it shows: reply, copy, delete (which first
        // asks for confirmation), react and hide.
        tap("Reply")
        assertEquals(long.messageIdHex, chat.replyingTo?.messageIdHex)
        tap("Copy")
        assertEquals(R.string.copied, app.notice?.resId)
        tap("Delete for everyone")
        rule.onNodeWithText("Delete Bob's message?").assertExists()
        tap("Cancel")
        readMore(0)
        tap("React")
        tap("🔥")
        rule.onNodeWithText("🔥 1").assertExists()
        // Clears the earlier reply so its preview holds no "long " text when the check below
        // expects none.
        rule.runOnIdle { chat.replyingTo = null }
        readMore(0)
        tap("Hide for me")
        count("long ", 0)
    }

    @Test
    fun swipeStartsAReplyWhosePreviewFollowsItsTargetAndDoubleTapOpensTheMenu() {
        val msg = fromBob("swipe me")
        show()
        // A 40dp drag stays below the reply threshold. The 120dp drag below crosses it and sets
        // the reply target.
        rule.onNodeWithText("swipe me").performTouchInput { swipeRight(centerX, centerX + 40.dp.toPx()) }
        assertNull(chat.replyingTo)
        rule.onNodeWithText("swipe me").performTouchInput { swipeRight(centerX, centerX + 120.dp.toPx()) }
        assertEquals(msg.messageIdHex, chat.replyingTo?.messageIdHex)
        rule.onNodeWithText("Replying to Bob").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("answer")
        rule.onNodeWithContentDescription("Send").performClick()
        // The sent answer records the swiped message as its reply target.
        assertEquals(msg.messageIdHex, chat.replyTargetId(chat.timeline.last().record))
        // The answer quotes its target, so the target's text is found twice.
        count("swipe me", 2)
        fromBob("swiped", msg.messageIdHex, "", "edit")
        // Editing the target updates the quote as well.
        count("swiped", 2)
        rule.onAllNodesWithText("swiped")[0].performTouchInput { doubleClick() }
        tap("Reply")
        assertEquals(msg.messageIdHex, chat.replyingTo?.messageIdHex)
        fromBob("", msg.messageIdHex, kind = 5uL)
        // Three placeholders: the deleted bubble, the quote in the answer, and the composer's
        // reply preview, which the double-tap menu's Reply set again.
        count("This message was deleted", 3)
    }

    @Test
    fun menuReactsQuicklyOrFromThePickerAndCustomizesQuickReactions() {
        fromBob("react here")
        show()
        menu("react here")
        tap("👍")
        rule.onNodeWithText("👍 1").assertExists()
        menu("react here")
        rule.onNodeWithContentDescription("More reactions").performClick()
        tap("Customize quick reactions")
        // The 👍 inside the customize sheet, told apart from the menu's own 👍 by the "Pick up to 6"
        // text in a shared ancestor.
        val thumbsUp = rule.onNode(hasText("👍") and hasAnyAncestor(hasAnyDescendant(hasText("Pick up to 6"))))
        thumbsUp.performClick()
        // Reset puts the picks back while the defaults are still current.
        tap("Reset")
        thumbsUp.assertIsSelected().performClick()
        // After saving, 👍 is dropped from the quick reactions. The menu no longer shows it alone,
        // only inside the "👍 1 🔥 1" chip.
        tap("Save")
        tap("🔥")
        rule.onNodeWithText("👍 1 🔥 1").assertExists()
        menu("react here")
        rule.onAllNodesWithText("👍").assertCountEquals(0)
        rule.onNodeWithContentDescription("More reactions").performClick()
        tap("Customize quick reactions")
        tap("Reset")
        // Reset selects 👍 again, because the saved picks differ from the defaults.
        thumbsUp.assertIsSelected()
    }

    @Test
    fun menuCopiesForwardsEditsShowsInfoAndSelectsTextUntilBackOrATapOutside() {
        val carol = "c0".repeat(32)
        app.relay.publishProfile(carol, "Carol")
        val other = app.openChat(listOf(carol))
        send("mine")
        val theirs = fromBob("theirs")
        show()
        menu("theirs")
        tap("Copy")
        assertEquals(R.string.copied, app.notice?.resId)
        val clip = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)
        // The copied text must be the bubble's plaintext and nothing more.
        assertEquals("theirs", clip!!.primaryClip!!.getItemAt(0).text.toString())
        menu("theirs")
        tap("Forward")
        // Picks Carol's chat, then confirms, and the message must arrive in that chat's timeline.
        tap("Carol")
        tap("Forward")
        rule.runOnIdle { assertEquals(listOf("theirs"), other.timeline.map { it.record.plaintext }) }
        menu("mine")
        tap("Edit")
        assertEquals(idOf("mine"), chat.editingMessageId)
        menu("theirs")
        // A reply ends the edit, so Send doesn't rewrite "mine".
        tap("Reply")
        assertNull(chat.editingMessageId)
        rule.onNodeWithContentDescription("Cancel reply").performClick()
        menu("theirs")
        tap("Info")
        rule.onNodeWithText(theirs.messageIdHex).assertExists()
        // The bubble in normal mode, which carries a long-click action. In select-text mode that
        // node is replaced, so its absence marks the mode.
        val theirActions = rule.onNode(hasAnyDescendant(hasText("theirs")) and SemanticsMatcher.keyIsDefined(OnLongClick))
        theirActions.assertExists()
        menu("theirs")
        tap("Select text")
        theirActions.assertDoesNotExist()
        // Back leaves select-text mode.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        theirActions.assertExists()
        menu("theirs")
        tap("Select text")
        // Tapping the text field outside the bubble also leaves select-text mode.
        rule.onNode(hasSetTextAction()).performClick()
        theirActions.assertExists()
    }

    /** On a short screen the edited message's top scrolls away; Select text still starts under the press. */
    @Test
    @Config(qualifiers = "h470dp")
    fun selectTextStartsAtTheWordPressedInAMessagePartlyScrolledAway() {
        val long = fromBob("soon long")
        fromBob((1..18).joinToString("\n") { "w$it" }, long.messageIdHex, "", "edit")
        fromBob("last")
        show()
        // Presses near the bottom-left corner, where the last line "w18" sits, while the top of
        // the message is scrolled off screen.
        rule.onNodeWithText("w18", substring = true).performTouchInput { longClick(Offset(20f, height - 20f)) }
        tap("Select text")
        // Copying the selection must yield exactly the pressed word.
        rule.onNode(SemanticsMatcher.keyIsDefined(CopyText)).performSemanticsAction(CopyText)
        val clip = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)
        rule.runOnIdle { assertEquals("w18", clip!!.primaryClip?.getItemAt(0)?.text.toString()) }
    }

    @Test
    fun menuHidesAndDeletesAndAnAdminConfirmsDeletingAnothersMessage() {
        send("mine")
        fromBob("hide me")
        fromBob("theirs")
        show()
        menu("hide me")
        tap("Hide for me")
        // Hide for me removes the bubble entirely, with no placeholder.
        count("hide me", 0)
        menu("mine")
        tap("Delete for everyone")
        // My own message is deleted without a confirmation step.
        count("This message was deleted", 1)
        menu("theirs")
        tap("Delete for everyone")
        rule.onNodeWithText("Delete Bob's message?").assertExists()
        // While the dialog is open, nothing is deleted yet. The second tap confirms.
        count("theirs", 1)
        tap("Delete for everyone")
        count("This message was deleted", 2)
    }

    @Test
    fun memberWhoIsNotAdminIsOfferedDeleteOnlyForOwnMessages() {
        val admin = WhiteNoiseAppState(relay = app.relay)
        admin.openChat(listOf(app.activeAccountPubkeyHex!!))
        val joined = app.openChat(listOf(admin.activeAccountPubkeyHex!!))
        app.relay.publish(joined.chatId, admin.activeAccountPubkeyHex!!, "from admin")
        rule.runOnIdle { runBlocking { joined.sendMessage("own") {} } }
        rule.setContent { WhiteNoiseTheme { ConversationScreen(app, joined) {} } }
        menu("own")
        tap("Delete for everyone")
        count("This message was deleted", 1)
        menu("from admin")
        count("Delete for everyone", 0)
    }

    @Test
    fun reactionChipOpensWhoReactedAndOwnReactionCanBeRemoved() {
        val msg = fromBob("nice")
        fromBob("👍", msg.messageIdHex, kind = 7uL)
        // My 👍 is both toggled in the chat and present on the relay. The chip must then count two,
        // Bob's and mine.
        runBlocking { chat.toggleReaction("👍", msg) }
        app.relay.publish(chat.chatId, app.activeAccountPubkeyHex!!, "👍", 7uL, listOf(MessageTagFfi(listOf("e", msg.messageIdHex))))
        show()
        tap("👍 2")
        rule.onNodeWithText("Reactions").assertExists()
        rule.onNodeWithText("You").assertExists()
        // Removing my own reaction leaves Bob's, and nothing else in the sheet can be removed.
        tap("Tap to remove")
        rule.onNodeWithText("👍 1").assertExists()
        count("Tap to remove", 0)
    }

    @Test
    fun selectionOverlayTogglesMessages() {
        fromBob("one")
        fromBob("two")
        show()
        menu("one")
        // Select starts multi-select with the pressed message. Each tap then toggles a message,
        // and exactly one node stays marked selected.
        tap("Select")
        rule.onNodeWithText("1 selected").assertExists()
        tap("two")
        rule.onNodeWithText("2 selected").assertExists()
        tap("one")
        rule.onNodeWithText("1 selected").assertExists()
        rule.onAllNodes(isSelected()).assertCountEquals(1)
    }

    @Test
    fun failedOwnMessageOffersRetryAndDiscard() {
        app.relay.online = false
        send("lost")
        show()
        rule.onNodeWithContentDescription("Failed").assertExists()
        rule.onNodeWithContentDescription("Retry").performClick()
        // A retry while still offline posts an error notice and keeps the failure.
        rule.runOnIdle { assertEquals(true, app.notice?.error) }
        rule.onNodeWithContentDescription("Failed").assertExists()
        app.relay.online = true
        rule.onNodeWithContentDescription("Retry").performClick()
        rule.onNodeWithContentDescription("Sent").assertExists()
        rule.onAllNodesWithContentDescription("Retry").assertCountEquals(0)
        app.relay.online = false
        send("gone")
        // Discarding a failed message removes it from the timeline.
        rule.onNodeWithContentDescription("Discard message").performClick()
        count("gone", 0)
    }
}
