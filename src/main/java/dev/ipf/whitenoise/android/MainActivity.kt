/*
 * Hosts the whole UI in one activity, fed by the app state and picker selection that the ViewModel
 * keeps. A saved chat id picks the screen: with no id the contact picker shows, confirming it
 * stores a chat id, and back from the conversation clears it. Notices from the app state appear
 * one at a time in a snackbar that the active screen places, and a requested profile appears as a
 * dialog over either screen.
 */
package dev.ipf.whitenoise.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import dev.ipf.whitenoise.android.core.Nip19
import dev.ipf.whitenoise.android.core.RecipientSearch
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.chats.newchat.ContactPickerScreen
import dev.ipf.whitenoise.android.ui.conversation.ConversationScreen
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme

/** The start: the contact picker for a new chat; confirming opens that chat. */
class MainActivity : ComponentActivity() {
    /** Keeps the app state (account, chats) and the picker's selection across configuration changes, such as a rotation. */
    class AppStateHolder : ViewModel() {
        val appState = WhiteNoiseAppState()
        val selected = mutableStateListOf<RecipientSearch.Candidate>()
    }

    /**
     * Reads through the holder on each call, so the activity and its composables share the one
     * state instance that outlives recreation.
     */
    val appState get() = holder.appState
    private val holder: AppStateHolder by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WhiteNoiseTheme(appState.themeMode) {
                // The selection list lives in the holder, so picked contacts survive a rotation,
                // and back from the picker finishes the activity.
                WhiteNoiseApp(appState, holder.selected, onExit = ::finish)
            }
        }
    }
}

@Composable
private fun WhiteNoiseApp(appState: WhiteNoiseAppState, selected: SnapshotStateList<RecipientSearch.Candidate>, onExit: () -> Unit) {
    // Kept in the saved instance state, so it outlives both rotation and process death; null means
    // the picker is showing.
    var openGroupIdHex by rememberSaveable { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Each screen shows notices where they leave its send and confirm buttons free.
    val snackbarHost = @Composable { SnackbarHost(snackbarHostState) }
    // After the process dies, the saved chat id outlives the app state that held its chat.
    val groupIdHex = openGroupIdHex?.takeIf { id -> appState.chatListItems.any { it.group.groupIdHex == id } }
    if (groupIdHex == null) {
        // Confirming opens a chat with the selected accounts, then empties the selection so that
        // the next visit to the picker starts blank.
        ContactPickerScreen(
            appState = appState,
            title = stringResource(R.string.new_chat),
            selected = selected,
            onBack = onExit,
            onConfirm = {
                openGroupIdHex = appState.openChat(selected.map { it.accountIdHex }).group.groupIdHex
                selected.clear()
            },
            snackbarHost = snackbarHost,
        )
    } else {
        // Back clears only the saved id, and the next recomposition shows the picker again.
        ConversationScreen(appState, appState.controllerFor(groupIdHex), snackbarHost, onBack = { openGroupIdHex = null })
    }
    val notice = appState.notice
    // Keyed on the notice, so a new notice cancels the effect still showing the old one.
    // showSnackbar suspends until the snackbar goes away, and only then is the notice dismissed.
    LaunchedEffect(notice) {
        if (notice != null) {
            snackbarHostState.showSnackbar(context.getString(notice.resId))
            appState.dismissNotice()
        }
    }
    // The title is the account's display name when the npub decodes to a key, else the npub
    // itself; the body is the npub.
    appState.presentedProfileNpub?.let { npub ->
        AlertDialog(
            onDismissRequest = appState::dismissProfile,
            confirmButton = { TextButton(onClick = appState::dismissProfile) { Text(stringResource(R.string.close)) } },
            title = { Text(Nip19.npubToHex(npub)?.let(appState::displayName) ?: npub) },
            text = { Text(npub) },
        )
    }
}
