package dev.ipf.whitenoise.android.ui.conversation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.rememberComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.messages.MessageBubble
import dev.ipf.whitenoise.android.ui.conversation.messages.MessageComposerSection
import kotlinx.coroutines.launch

private val DefaultQuickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * One chat: its timeline as message bubbles with the composer under them, and [snackbarHost]'s
 * notices just above the composer. Holds the screen-level state that each bubble asks for: the open
 * menu, batch and text selection, quick reactions and the reply-preview jump.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    snackbarHost: @Composable () -> Unit = {},
    onBack: () -> Unit,
) {
    var openMenuId by remember { mutableStateOf<String?>(null) }
    var textSelectionId by remember { mutableStateOf<String?>(null) }
    var textSelectionBounds by remember { mutableStateOf<Rect?>(null) }
    var columnCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var highlightedId by remember { mutableStateOf<String?>(null) }
    var quickReactions by remember { mutableStateOf(DefaultQuickReactions) }
    var inviteMutationInFlight by remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateListOf<String>() }
    val selectionMode = selectedIds.isNotEmpty()
    val composerTextState = rememberComposerTextState()
    val messageTextCopy = rememberMessageTextCopy()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val timeline = controller.timeline
    val activeHex = appState.activeAccountPubkeyHex
    val composerGate = when {
        !controller.membersLoaded -> ComposerGate.PENDING
        controller.members.none { it.accountIdHex.equals(activeHex, ignoreCase = true) } -> ComposerGate.NOTICE
        controller.invitePending -> ComposerGate.INVITE
        else -> ComposerGate.COMPOSER
    }
    val mentionCandidates = controller.members
        .filterNot { it.accountIdHex.equals(activeHex, ignoreCase = true) }
        .map { MentionComposer.Candidate(it.accountIdHex, appState.displayName(it.accountIdHex), it.npub) }
    val runInvite: (suspend () -> Unit) -> Unit = { action ->
        inviteMutationInFlight = true
        appState.launchMutation {
            try { action() } finally { inviteMutationInFlight = false }
        }
    }
    // Back leaves batch selection, then text selection, then the chat.
    BackHandler {
        when {
            selectionMode -> selectedIds.clear()
            textSelectionId != null -> textSelectionId = null
            else -> onBack()
        }
    }
    // Set before the bubbles compose, which read it as they attach their double-tap gesture.
    controller.onMessageDoubleTap = { openMenuId = it.messageIdHex }
    LaunchedEffect(timeline.size) {
        if (timeline.isNotEmpty()) listState.scrollToItem(timeline.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (selectionMode) stringResource(R.string.members_count, selectedIds.size) else controller.group.name)
                },
                navigationIcon = {
                    if (selectionMode) {
                        IconButton(onClick = { selectedIds.clear() }) {
                            Icon(Icons.Default.Close, stringResource(R.string.close))
                        }
                    } else {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                        }
                    }
                },
            )
        },
    ) { padding ->
        // A press outside the selected text's bounds ends text selection; the press itself goes on.
        val endTextSelectionOutside = Modifier.onGloballyPositioned { columnCoordinates = it }.pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val at = columnCoordinates?.takeIf { it.isAttached }?.localToWindow(down.position)
                val bounds = textSelectionBounds
                if (textSelectionId != null && at != null && bounds != null && !bounds.contains(at)) textSelectionId = null
            }
        }
        Column(Modifier.fillMaxSize().padding(padding).then(endTextSelectionOutside)) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                itemsIndexed(timeline, key = { _, item -> item.record.messageIdHex }) { _, item ->
                    val id = item.record.messageIdHex
                    MessageBubble(
                        item = item,
                        controller = controller,
                        appState = appState,
                        composerTextState = composerTextState,
                        highlighted = highlightedId == id,
                        selectionMode = selectionMode,
                        textSelectionMode = textSelectionId == id,
                        onTextSelectionModeChange = { on ->
                            if (on) textSelectionId = id else if (textSelectionId == id) textSelectionId = null
                        },
                        onTextSelectionBoundsChange = { bounds -> if (textSelectionId == id) textSelectionBounds = bounds },
                        batchSelectable = true,
                        selected = id in selectedIds,
                        onToggleSelection = { if (!selectedIds.remove(id)) selectedIds.add(id) },
                        quickReactionEmojis = quickReactions,
                        isActionMenuOpen = openMenuId == id,
                        onActionMenuOpenChange = { open ->
                            if (open) openMenuId = id else if (openMenuId == id) openMenuId = null
                        },
                        onReactionEmojiPicked = {},
                        onQuickReactionsSave = { quickReactions = it },
                        onQuickReactionsReset = { quickReactions = DefaultQuickReactions },
                        onReplyPreviewClick = { replying ->
                            val targetId = controller.replyTargetId(replying.record) ?: return@MessageBubble
                            val index = timeline.indexOfFirst { it.record.messageIdHex == targetId }
                            if (index >= 0) {
                                highlightedId = targetId
                                scope.launch { listState.animateScrollToItem(index) }
                            }
                        },
                        composerGate = composerGate,
                        inviteMutationInFlight = inviteMutationInFlight,
                        onJoinInvite = { runInvite { controller.acceptInvite() } },
                        onDeclineInvite = { runInvite { controller.declineInvite() } },
                        mentionCandidates = mentionCandidates,
                        mentionPickerEnabled = true,
                    )
                }
            }
            snackbarHost()
            MessageComposerSection(
                composerGate,
                inviteMutationInFlight,
                { runInvite { controller.acceptInvite() } },
                { runInvite { controller.declineInvite() } },
                false,
                controller,
                appState,
                controller.group.groupIdHex,
                controller.editingMessageId?.let { editingId ->
                    timeline.firstOrNull { it.record.messageIdHex == editingId }?.record
                },
                messageTextCopy,
                mentionCandidates,
                true,
                composerTextState,
            )
        }
    }
}
