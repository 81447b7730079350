/*
 * Robolectric end-to-end tests of the main activity, driven through its Compose UI and using the
 * app state's relay to publish as other users. The first test checks the start screen and saves a
 * screenshot. The second follows a chat from a failed scan and picking a contact through edits,
 * replies, deletion, recreation, back navigation, forwarding and a cleared view-model store.
 */
package dev.ipf.whitenoise.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.ui.qr.CameraCodeReader
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode lets captureToImage render real pixels under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheContactPicker() {
        composeRule.onNodeWithText("New chat").assertIsDisplayed()
        composeRule.onNodeWithText("Search by name, or paste an npub or public key").assertIsDisplayed()
        // The output folder comes from the screenshot.dir system property, falls back to
        // target/screenshots, and is created if missing.
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val file = File(dir, "main-screen.png")
        file.outputStream().use {
            // compress returns false when encoding fails, which fails the test. The quality
            // argument has no effect on PNG.
            assertTrue(composeRule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it))
        }
    }

    /** Bob's device has published his name; I find him by his key and open our chat. */
    @Test
    fun noticesLeaveNextAndSendFreeRepliesAndTitlesFollowTheChatAndItSurvivesRotationUntilBack() {
        val relay = composeRule.activity.appState.relay
        val bob = "b0".repeat(32)
        relay.publishProfile(bob, "Bob")
        // The reader returns "hello", which is not a key, so the scan ends in the error notice
        // checked below. Clearing the code right after keeps later scans from reading anything.
        CameraCodeReader.codeInView = "hello"
        composeRule.onNodeWithContentDescription("Scan QR code").performClick()
        composeRule.onNodeWithText("Scan").performClick()
        CameraCodeReader.codeInView = null
        composeRule.onNodeWithText("This code is not a valid npub or public key").assertIsDisplayed()
        composeRule.onNode(hasSetTextAction()).performTextInput(composeRule.activity.appState.npub(bob))
        composeRule.onNodeWithText("Bob").performClick()
        // Recreating after Bob is selected but before Next checks that the selection survives a
        // configuration change.
        composeRule.activityRule.scenario.recreate()
        composeRule.onNodeWithContentDescription("Next").performClick()
        composeRule.onNodeWithText("Bob").assertIsDisplayed()
        // A newer profile event renames the chat title while the chat is open.
        relay.publishProfile(bob, "Bob Ng")
        composeRule.onNodeWithText("Bob Ng").assertIsDisplayed()
        val group = composeRule.activity.appState.chatListItems.single().group.groupIdHex
        val hello = relay.publish(group, bob, "hello")
        // The e tag with the "edit" marker replaces the first message's text. Its invalid npub is
        // expected to stay exactly as written.
        relay.publish(group, bob, "hello nostr:npub1notvalid", tags = listOf(MessageTagFfi(listOf("e", hello.messageIdHex, "", "edit"))))
        composeRule.onNodeWithText("hello nostr:npub1notvalid").performTouchInput { longClick() }
        composeRule.onNodeWithText("Copy").performClick()
        composeRule.onNodeWithText("Copied").assertIsDisplayed()
        composeRule.onNode(hasSetTextAction()).performClick().assertIsFocused().performTextInput("hi")
        composeRule.onNodeWithContentDescription("Send").performClick()
        composeRule.onNodeWithText("hi").assertIsDisplayed()
        // The reply banner shows the bubble's text: edited, a broken npub as written, then deleted.
        composeRule.onNodeWithText("hello nostr:npub1notvalid").performTouchInput { longClick() }
        composeRule.onNodeWithText("Reply").performClick()
        // Two nodes match: the bubble and the reply banner that quotes it.
        composeRule.onAllNodesWithText("hello nostr:npub1notvalid").assertCountEquals(2)
        // Kind 5 with an e tag deletes the first message. The bubble and the banner both switch to
        // the deleted text.
        relay.publish(group, bob, "", 5uL, listOf(MessageTagFfi(listOf("e", hello.messageIdHex))))
        composeRule.onAllNodesWithText("This message was deleted").assertCountEquals(2)

        // After a second recreation the sent reply is still shown, and back then leaves the chat
        // for the picker.
        composeRule.activityRule.scenario.recreate()
        composeRule.onNodeWithText("hi").assertIsDisplayed()
        composeRule.runOnIdle { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.onNodeWithText("New chat").assertIsDisplayed()
        val carol = "c0".repeat(32)
        relay.publishProfile(carol, "Carol")
        composeRule.onNode(hasSetTextAction()).performTextInput(composeRule.activity.appState.npub(carol))
        composeRule.onNodeWithText("Carol").performClick()
        composeRule.onNodeWithContentDescription("Next").performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput("yo")
        composeRule.onNodeWithContentDescription("Send").performClick()
        composeRule.onNodeWithText("yo").performTouchInput { longClick() }
        // Forwarding from Carol's chat lists Bob's chat as a target, under its updated name.
        composeRule.onNodeWithText("Forward").performClick()
        composeRule.onNodeWithText("Bob Ng").assertIsDisplayed()
        // The process dies in a chat: only the saved state is left, and the start shows the picker.
        composeRule.runOnIdle { composeRule.activity.viewModelStore.clear() }
        composeRule.activityRule.scenario.recreate()
        composeRule.onNodeWithText("New chat").assertIsDisplayed()
    }
}
