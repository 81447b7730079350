/*
 * Lets the user pick one or more recipients, either by browsing contacts derived from the app
 * state or by typing or scanning an identifier that is resolved to a single account. The query
 * text decides the mode. A plain name filters the candidate list through RecipientSearch.browse,
 * while an identifier-shaped query skips browsing and shows only the resolution result. Selection
 * lives in a caller-owned SnapshotStateList that this screen mutates in place, mainly through the
 * toggle helper, which also clears the query after an add. The caller reads that list when
 * onConfirm fires, and busy locks back navigation, row taps and confirm together.
 */
package dev.ipf.whitenoise.android.ui.chats.newchat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.core.ProfileLink
import dev.ipf.whitenoise.android.core.RecipientReference
import dev.ipf.whitenoise.android.core.RecipientSearch
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.qr.QrScannerSheet
import dev.ipf.whitenoise.android.ui.theme.Dimens
import java.util.Locale

/**
 * The screen adds and removes entries in the caller's selected list directly, so the caller must
 * keep passing the same list instance across recompositions.
 */
@Composable
fun ContactPickerScreen(
    appState: WhiteNoiseAppState,
    title: String,
    selected: SnapshotStateList<RecipientSearch.Candidate>,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    confirmIcon: ImageVector = Icons.AutoMirrored.Filled.ArrowForward,
    busy: Boolean = false,
    // Lets confirm run with nothing selected.
    allowEmptyConfirm: Boolean = false,
    // Selects a resolved identifier automatically instead of waiting for a tap.
    autoSelectResolvedIdentifier: Boolean = false,
    // Accounts that cannot be added again, such as current group members.
    excludeAccountIdHexes: Set<String> = emptySet(),
    // Optional content shown below the list.
    footer: (@Composable () -> Unit)? = null,
    snackbarHost: @Composable () -> Unit = {},
) {
    // Saveable so an in-flight picker search survives rotation.
    val query = rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike query, so an open scanner sheet is closed again after a configuration
    // change.
    var showScanner by remember { mutableStateOf(false) }
    // Resolves identifier-shaped queries to an account.
    val resolution =
        rememberRecipientResolution(query.value, appState)

    // Back is inert while busy.
    val guardedBack = remember(onBack, busy) { { if (!busy) onBack() } }
    // System back goes through the busy guard, while the toolbar back button relies on enabled =
    // !busy instead.
    BackHandler(onBack = guardedBack)

    // Null when no account is active; it is then passed as-is to candidate derivation and
    // browsing.
    val activeHex = appState.activeAccount?.accountIdHex
    // appState is stable, so `remember` needs explicit invalidation inputs:
    // the chat list and the profile presentation revision.
    val chatListItems = appState.chatListItems
    val revision = appState.profileRevisionForCompose
    // Re-derived only when the chat list, the active account or the profile revision changes;
    // other recompositions reuse the cached list.
    val candidates =
        remember(chatListItems, activeHex, revision) {
            appState.deriveRecipientCandidates(activeHex)
        }
    // Identifier-shaped queries skip the contact browse and go through
    // resolution only.
    val isIdentifier = query.value.isNotBlank() && !isPlainNameQuery(query.value)
    // For identifier queries this stays empty, so the browse branch of the list cannot show
    // contacts while resolution is in progress.
    val matches =
        remember(query.value, candidates, activeHex, excludeAccountIdHexes) {
            if (isIdentifier) emptyList() else RecipientSearch.browse(query.value, candidates, activeHex, excludeAccountIdHexes)
        }
    // Rebuilt on every recomposition and lowercased, so "AB12" and "ab12" count as the same
    // selected account in every membership check below.
    val selectedCanonicalHexes = selected.map { it.accountIdHex.lowercase(Locale.ROOT) }.toSet()
    // With nothing selected and allowEmptyConfirm false this is false, and busy makes it false
    // regardless of the selection.
    val canConfirm = (selected.isNotEmpty() || allowEmptyConfirm) && !busy

    Scaffold(
        // Shrink the picker above the IME so the confirm action stays visible.
        modifier = Modifier.imePadding(),
        snackbarHost = snackbarHost,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (selected.isEmpty()) {
                            // Shows the caller's title until something is selected.
                            title
                        } else {
                            // Once one or more people are picked, the title becomes the count, for
                            // example three selections show the members_count string with 3.
                            stringResource(R.string.members_count, selected.size)
                        },
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !busy) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
            )
        },
        floatingActionButton = {
            // Dimmed colors while confirm is unavailable.
            FloatingActionButton(
                onClick = { if (canConfirm) onConfirm() },
                containerColor =
                    if (canConfirm) {
                        // Primary container colors signal that confirm will act.
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHighest
                    },
                contentColor =
                    if (canConfirm) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        // Content is faded to 38% opacity so the button reads as disabled while it
                        // stays clickable, and the onClick guard does nothing.
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                    },
            ) {
                if (busy) {
                    // The spinner replaces the icon while busy.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = confirmIcon,
                        contentDescription = stringResource(R.string.next),
                    )
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            // Each keystroke writes query, which drives both resolution and browsing on the next
            // recomposition.
            FlowSearchField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = stringResource(R.string.search_people_hint),
                modifier = Modifier.padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
                onScan = { showScanner = true },
            )

            AnimatedVisibility(visible = selected.isNotEmpty()) {
                // Removing from the rail matches on accountIdHex exactly as stored in the
                // candidate.
                SelectedMemberRail(
                    selected = selected,
                    appState = appState,
                    onRemove = { candidate ->
                        selected.removeAll { it.accountIdHex == candidate.accountIdHex }
                    },
                )
            }

            // The list takes the height left between the header parts and the footer, and the 96dp
            // bottom padding lets the last row scroll clear of the floating button.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 96.dp),
            ) {
                // The active account never shows up as a resolved recipient.
                val resolvedHex = resolution.resolvedHex?.takeUnless { it.equals(activeHex, ignoreCase = true) }
                // There are four outcomes: a spinner while an identifier resolves, a single
                // resolved row, the browse matches, or a text hint. An identifier that fails to
                // resolve falls to the last one and shows no_matches.
                if (isIdentifier && resolution.state == RecipientPreviewState.Resolving) {
                    item {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(Dimens.spaceLg).size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                } else if (isIdentifier && resolvedHex != null) {
                    item {
                        // Membership is judged against the excluded accounts, which disables the
                        // row rather than hiding it.
                        val alreadyMember = groupContainsResolvedMember(excludeAccountIdHexes.toList(), resolvedHex)
                        // The lowercase form is stored in the candidate, so a selection made from
                        // a resolved row always carries a lowercase hex.
                        val canonicalHex = resolvedHex.lowercase(Locale.ROOT)
                        val isSelected =
                            selectedCanonicalHexes.contains(canonicalHex)
                        val resolvedCandidate =
                            RecipientSearch.Candidate(
                                accountIdHex = canonicalHex,
                                displayName = appState.displayName(canonicalHex),
                                npub = appState.npub(canonicalHex),
                            )
                        // When it fires, toggle adds the candidate and clears the query, so the
                        // next composition leaves identifier mode and this row disappears.
                        if (shouldAutoSelectResolvedIdentifier(autoSelectResolvedIdentifier, busy, alreadyMember, isSelected)) {
                            // Keyed on the account so recomposition does not toggle it again.
                            LaunchedEffect(canonicalHex) {
                                // isSelected was false to reach here, so this toggle always takes
                                // the add path.
                                selectedCanonicalHexes.toggle(selected, query, resolvedCandidate)
                            }
                        }
                        ContactRow(
                            name = resolvedCandidate.displayName,
                            subtitle =
                                if (alreadyMember) {
                                    // A known group member cannot be selected,
                                    // so the row explains why.
                                    stringResource(
                                        R.string.add_member_already_in_group,
                                        resolvedCandidate.displayName,
                                    )
                                } else {
                                    // Non-members see their shortened npub as the subtitle.
                                    IdentityFormatter.short(resolvedCandidate.npub)
                                },
                            entityId = canonicalHex,
                            avatarUrl = appState.avatarUrl(canonicalHex),
                            onClick = { selectedCanonicalHexes.toggle(selected, query, resolvedCandidate) },
                            enabled = !busy && !alreadyMember,
                            onProfileLongPress = { appState.presentProfile(resolvedCandidate.npub) },
                        ) {
                            // The disabled indicator marks accounts that cannot be picked.
                            SelectionIndicator(selected = isSelected, disabled = alreadyMember)
                        }
                    }
                } else if (!isIdentifier && matches.isNotEmpty()) {
                    // The header is emitted only when there is at least one browse match.
                    item { FlowSectionHeader(title = stringResource(R.string.flow_label)) }
                    // Keys must be unique per accountIdHex, because LazyColumn rejects duplicate
                    // keys; stable keys also keep row state attached during filtering.
                    items(matches, key = { it.accountIdHex }) { candidate ->
                        val isSelected =
                            selectedCanonicalHexes
                                .contains(candidate.accountIdHex.lowercase(Locale.ROOT))
                        ContactRow(
                            name = candidate.displayName,
                            subtitle = IdentityFormatter.short(candidate.npub),
                            entityId = candidate.accountIdHex,
                            avatarUrl = appState.avatarUrl(candidate.accountIdHex),
                            onClick = { selectedCanonicalHexes.toggle(selected, query, candidate) },
                            enabled = !busy,
                            onProfileLongPress = { appState.presentProfile(candidate.npub) },
                        ) {
                            // Browse rows can be toggled both on and off; only busy disables them.
                            SelectionIndicator(selected = isSelected)
                        }
                    }
                } else {
                    item {
                        Text(
                            text =
                                stringResource(
                                    if (query.value.isBlank()) {
                                        // An empty query shows a prompt instead of an empty list.
                                        R.string.recipient_search_empty_hint
                                    } else {
                                        // A non-blank query that yields neither matches nor a
                                        // resolved account lands here.
                                        R.string.no_matches
                                    },
                                ),
                            modifier =
                                Modifier.padding(
                                    horizontal = Dimens.spaceLg,
                                    vertical = Dimens.spaceLg,
                                ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Optional content below the list.
            footer?.invoke()
        }
    }

    if (showScanner) {
        // The sheet hides itself before the scanned text is parsed, whether or not parsing
        // succeeds.
        QrScannerSheet(
            onDismiss = { showScanner = false },
            onCodeScanned = { scanned ->
                showScanner = false
                val profile = ProfileLink.parse(scanned)
                val normalized = profile?.npub ?: RecipientReference.normalize(scanned)
                if (normalized == null) {
                    // Neither a profile link nor a normalizable reference was found, so an error
                    // is shown and the current query is left untouched.
                    appState.present(
                        R.string.error_qr_not_valid_npub_or_public_key,
                        error = true,
                    )
                } else {
                    // Replace the query so the scanned identity goes through
                    // the same resolution as a typed one.
                    query.value = normalized
                }
            },
        )
    }
}

/**
 * The receiver is the lowercase selection snapshot from the last composition. If the candidate's
 * lowercase hex is in it, every selected entry with that hex (compared in lowercase) is removed;
 * otherwise the candidate is appended unchanged and the query cleared. For example, if the
 * snapshot holds "ab12", tapping a candidate with "AB12" removes it.
 */
private fun Set<String>.toggle(
    selected: SnapshotStateList<RecipientSearch.Candidate>,
    query: MutableState<String>,
    candidate: RecipientSearch.Candidate,
) {
    val canonicalHex = candidate.accountIdHex.lowercase(Locale.ROOT)
    if (contains(canonicalHex)) {
        // Removal lowercases both sides, so entries stored in any case are dropped.
        selected.removeAll { it.accountIdHex.lowercase(Locale.ROOT) == canonicalHex }
    } else {
        // Duplicate adds are avoided only because the snapshot check above runs first.
        selected.add(candidate)
        // Clearing the query after an add ends identifier resolution and returns the list to the
        // full browse view for the next pick.
        query.value = ""
    }
}

/**
 * A pure predicate for the auto-select effect. The flags (true, false, false, false) give true,
 * and flipping any one of them gives false, so an already-selected, excluded or busy state never
 * triggers an add.
 */
fun shouldAutoSelectResolvedIdentifier(
    autoSelectResolvedIdentifier: Boolean,
    busy: Boolean,
    alreadyMember: Boolean,
    isSelected: Boolean,
): Boolean = autoSelectResolvedIdentifier && !busy && !alreadyMember && !isSelected
