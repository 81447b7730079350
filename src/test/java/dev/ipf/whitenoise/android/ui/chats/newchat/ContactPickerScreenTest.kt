/*
 * Robolectric UI tests of ContactPickerScreen in a bare activity. The test holds the selection,
 * busy and empty-confirm state, so it can change them and read back what the screen did. Contacts
 * come from chats opened on a local app state, names from profiles published to its relay, and
 * scans from CameraCodeReader's settable code. The tests cover search, identifier resolution, self
 * and member handling, auto-select, confirm gating, the busy state, scanning and long press.
 */
package dev.ipf.whitenoise.android.ui.chats.newchat

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.core.RecipientSearch
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.qr.CameraCodeReader
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactPickerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = WhiteNoiseAppState()
    /**
     * The screen adds to and removes from this list directly. Tests read it back on the UI thread.
     */
    private val selected = mutableStateListOf<RecipientSearch.Candidate>()
    /**
     * This is Compose state read inside show's content, so flipping it during a test recomposes
     * the screen.
     */
    private val busy = mutableStateOf(false)
    private val allowEmpty = mutableStateOf(false)
    /**
     * Counts of confirm and back callbacks, checked once the UI is idle.
     */
    private var confirms = 0
    private var backs = 0
    private val alice = "a1".repeat(32)
    private val bob = "b2".repeat(32)
    private val carol = "c3".repeat(32)

    /**
     * Sets the content once per test. exclude and auto stay fixed for that test, while busy and
     * allowEmpty can change later.
     */
    private fun show(exclude: Set<String> = emptySet(), auto: Boolean = false) = rule.setContent {
        WhiteNoiseTheme {
            ContactPickerScreen(
                app, "New chat", selected, onBack = { backs++ }, onConfirm = { confirms++ }, busy = busy.value,
                allowEmptyConfirm = allowEmpty.value, autoSelectResolvedIdentifier = auto, excludeAccountIdHexes = exclude,
            )
        }
    }

    /** Contacts come from chats; their names arrive from the relay after the chat, as profiles do. */
    private fun contacts() {
        // The chat is opened before any profile exists, so the names must appear when the profiles
        // arrive later.
        rule.runOnIdle { app.openChat(listOf(alice, bob)) }
        rule.runOnIdle {
            app.relay.publishProfile(alice, "Alice")
            app.relay.publishProfile(bob, "Bob")
        }
    }

    /**
     * Replaces the whole search text on each call rather than appending to it.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun selectedHexes() = rule.runOnIdle { selected.map { it.accountIdHex } }

    @After
    fun resetCamera() {
        // The reader's code is shared between tests, so it is cleared after each one.
        CameraCodeReader.codeInView = null
    }

    @Test
    fun browseShowsHintThenMatchingContactsOrNoMatches() {
        show()
        rule.onNodeWithText("Search by name, or paste an npub or public key").assertIsDisplayed()
        contacts()
        type("ali")
        rule.onNodeWithText("Alice").assertIsDisplayed()
        rule.onNodeWithText("Bob").assertDoesNotExist()
        type("zed")
        rule.onNodeWithText("No matches").assertIsDisplayed()
    }

    @Test
    fun identifierResolvesToOneRowNeverSelfAndMembersAreDisabled() {
        // Carol is excluded in upper case, and the screen still matches that against her
        // lower-case key.
        show(exclude = setOf(carol.uppercase()))
        contacts()
        type(Nip19.hexToNpub(alice))
        // A pasted npub resolves to a single Alice row, and Bob is not listed even though he is a
        // contact.
        rule.onAllNodesWithText("Alice").assertCountEquals(1)
        rule.onNodeWithText("Bob").assertDoesNotExist()
        type(bob.uppercase())
        rule.onNodeWithText("Bob").assertIsDisplayed()
        // The signed-in account's own npub resolves to nothing.
        type(app.activeAccount!!.npub)
        rule.onNodeWithText("No matches").assertIsDisplayed()
        rule.runOnIdle { app.relay.publishProfile(carol, "Carol") }
        type(carol)
        // An excluded key still resolves, but it shows as a disabled row.
        rule.onNodeWithText("Carol is already in the group").assertIsNotEnabled()
    }

    @Test
    fun autoSelectAddsAResolvedIdentifierOnceButNoMember() {
        show(exclude = setOf(carol), auto = true)
        type(Nip19.hexToNpub(alice))
        // With auto-select on, a resolved identifier is added and the search field is cleared.
        rule.onNode(hasSetTextAction()).assert(hasText(""))
        type(alice)
        rule.onNodeWithContentDescription("Selected").assertIsDisplayed()
        type(carol)
        // Alice appears once despite resolving twice, and Carol was not added because she is
        // excluded.
        assertEquals(listOf(alice), selectedHexes())
    }

    @Test
    fun selectionCountsInTitleGatesConfirmAndBusyIsInert() {
        show()
        contacts()
        val next = rule.onNodeWithContentDescription("Next")
        // With nothing selected, Next does nothing until empty confirms are allowed.
        next.performClick()
        rule.runOnIdle { assertEquals(0, confirms) }
        allowEmpty.value = true
        next.performClick()
        rule.runOnIdle { assertEquals(1, confirms) }
        allowEmpty.value = false
        type("ali")
        rule.onNodeWithText("Alice").performClick()
        rule.onNodeWithText("Bob").performClick()
        // The title shows how many contacts are selected.
        rule.onNodeWithText("2 selected").assertIsDisplayed()
        // Each chip has a remove button named after its contact.
        rule.onNodeWithContentDescription("Remove Alice").performClick()
        assertEquals(listOf(bob), selectedHexes())
        rule.onNodeWithText("1 selected").assertIsDisplayed()
        next.performClick()
        rule.runOnIdle { assertEquals(2, confirms) }

        busy.value = true
        // While busy, the Next button shows an indeterminate progress indicator and clicking it
        // confirms nothing. The back button is disabled, and system back is ignored too.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)), useUnmergedTree = true).performClick()
        rule.onNodeWithContentDescription("Back").assertIsNotEnabled()
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.runOnIdle { assertEquals(2 to 0, confirms to backs) }
        // Once busy clears, system back reaches onBack.
        busy.value = false
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.runOnIdle { assertEquals(1, backs) }
    }

    @Test
    fun scanFillsTheSearchOrReportsACodeThatIsNoKey() {
        show()
        rule.runOnIdle { app.relay.publishProfile(alice, "Alice") }
        // A scanned nostr: link fills the search with the bare npub, which then resolves to Alice.
        CameraCodeReader.codeInView = "nostr:" + Nip19.hexToNpub(alice)
        rule.onNodeWithContentDescription("Scan QR code").performClick()
        rule.onNodeWithText("Scan").assertIsDisplayed().performClick()
        rule.onNode(hasSetTextAction()).assert(hasText(Nip19.hexToNpub(alice)))
        rule.onNodeWithText("Alice").assertIsDisplayed()

        // A code that is not a key raises the error notice and leaves the search text as it was.
        CameraCodeReader.codeInView = "hello"
        rule.onNodeWithContentDescription("Scan QR code").performClick()
        rule.onNodeWithText("Scan").performClick()
        rule.runOnIdle { assertEquals(R.string.error_qr_not_valid_npub_or_public_key, app.notice?.resId) }
        rule.onNode(hasSetTextAction()).assert(hasText(Nip19.hexToNpub(alice)))
    }

    @Test
    fun longPressOpensTheProfile() {
        show()
        contacts()
        rule.onNodeWithText("Bob").performTouchInput { longClick() }
        // A long press presents the contact's profile and leaves the selection empty.
        rule.runOnIdle { assertEquals(Nip19.hexToNpub(bob) to 0, app.presentedProfileNpub to selected.size) }
    }
}
