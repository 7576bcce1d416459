/*
 * Builds the friends screen in Jetpack Compose: a scaffold whose body is a two-page pager of
 * friends and incoming requests, plus a floating button that opens a dialog for sending a friend
 * request by user ID. Screen data comes from FriendsViewModel.uiState, collected as Compose state
 * so that each emission recomposes the tabs. One-off events from vm.eventFlow go to
 * FriendProfileScreenEventCollector, which is given the snackbar host and the nav controller. Each
 * tab shows a spinner, an empty message or a lazy list, and its sizes are multiplied by a scale
 * factor.
 */
package com.quanevel.screens.friends

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.FriendInfo
import com.quanevel.models.FriendProfile

@Composable
fun FriendsScreen(nav: NavController, vm: FriendsViewModel = viewModel(), roomId: String? = null) {
    // The by delegate reads the latest snapshot on every recomposition, so the branches in the tab
    // contents always see the current loading flags and lists.
    val uiState by vm.uiState.collectAsState()
    // Order fixes the pages: index 0 is the friends tab and index 1 the requests tab. The labels
    // are looked up again on each recomposition.
    val tabs = listOf(LanguageChanger.get("friends_label"), LanguageChanger.get("friends_request_label"))
    // The page count is read through a lambda from tabs.size, so the pager has 2 pages, one per
    // label.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { tabs.size })
    // Held with remember so the flag survives recomposition. The FAB sets it, and both dialog
    // exits clear it.
    var showAddDialog by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. Later recompositions do not restart it, even if nav changes.
    LaunchedEffect(Unit) {
        vm.eventFlow.collect(FriendProfileScreenEventCollector(snackbarHostState, nav))
    }
    Scaffold(
        topBar = { FriendsTopBar() },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAddDialog = true }
            ) {
                // (32 * 1f).dp is 32dp. The FAB icon uses a fixed factor of 1, not a scale value.
                Icon(
                    Icons.Default.AddCircle,
                    contentDescription = LanguageChanger.get("add_friend"),
                    modifier = Modifier.size((32 * 1f).dp)
                )
            }
        },
        bottomBar = {
            BottomAppBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp
            ) {
                AppBarActions(context, nav)
            }
        }
    ) {
        // The Scaffold supplies these insets, and they are forwarded so the pager content is laid
        // out clear of the top and bottom bars.
        paddingValues ->
        FriendsScaffoldContent(pagerState, tabs, scope, uiState, nav, roomId, vm, paddingValues)
    }
    // The dialog exists only while the flag is true. When it closes, its remembered text leaves
    // composition, so reopening it starts with an empty field.
    if (showAddDialog) {
        // The dialog is drawn at scale 1. Confirming passes the typed string unchanged to
        // sendFriendRequest and then hides the dialog.
        AddFriendDialog(
            1f,
            onDismiss = { showAddDialog = false },
            onConfirm = { friendId ->
                vm.sendFriendRequest(friendId)
                showAddDialog = false
            }
        )
    }
}

/**
 * Content of the friends page. roomId is passed through unchanged to each FriendsTabItem.
 */
@Composable
fun FriendsTabContent(uiState: FriendsUiState, nav: NavController, scale: Float, roomId: String?) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Branches are checked top to bottom, so loading wins over empty: an empty list that is
        // still loading shows the spinner, not the empty message.
        when {
            uiState.isLoadingFriends -> CircularProgressIndicator()
            // With scale 1.5 the message renders at 24sp, and the list padding below becomes 12dp.
            uiState.friends.isEmpty() -> Text(LanguageChanger.get("null_friends"), fontSize = (16 * scale).sp)
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = (8 * scale).dp)
                ) {
                    // Items are keyed by id so each row's state follows its friend when the list
                    // changes. Ids must be unique within the list, because lazy lists reject
                    // duplicate keys.
                    items(uiState.friends, key = { it.id }) { friend ->
                        FriendsTabItem(friend, roomId, nav, scale)
                    }
                }
            }
        }
    }
}

/**
 * Mirrors FriendsTabContent for the requests page, using isLoadingRequests and requests. It also
 * passes the view model down so rows can act on a request.
 */
@Composable
fun RequestsTabContent(uiState: FriendsUiState, vm: FriendsViewModel, scale: Float, nav: NavController) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        when {
            // As on the friends page, the loading check comes first, so the spinner shows even if
            // the list is empty.
            uiState.isLoadingRequests -> CircularProgressIndicator()
            uiState.requests.isEmpty() -> Text(LanguageChanger.get("null_request"), fontSize = (16 * scale).sp)
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = (8 * scale).dp)
                ) {
                    items(uiState.requests, key = { it.id }) { request ->
                        RequestsTabItem(request, vm, scale, nav)
                    }
                }
            }
        }
    }
}

@Composable
fun FriendItem(friend: FriendInfo, onClick: () -> Unit, modifier: Modifier = Modifier, scale: Float) {
    // lastActive is compared in seconds: the current millisecond time divided by 1000. For
    // example, a current time of 1_000_050_000 ms gives 1_000_050 s. Then lastActive 1_000_025
    // gives 25, which is online, and 1_000_020 gives 30, which is offline. A lastActive in the
    // future gives a negative difference and also counts as online. The value is computed only
    // during composition, so it refreshes only when the item recomposes.
    val isOnline = (System.currentTimeMillis()/1000 - friend.lastActive) < 30

    // The online state is shown only by the tint of the leading icon.
    val statusColor = if (isOnline)
        MaterialTheme.colorScheme.primary
    else
        MaterialTheme.colorScheme.outlineVariant

    // Padding is applied before clickable, so the horizontal padding strip lies outside the
    // clickable area.
    ListItem(
        headlineContent = {
            Text(
                text = friend.name,
                fontSize = (16 * scale).sp,
                fontWeight = FontWeight.Medium
            )
        },
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (8 * scale).dp)
            .clickable(onClick = onClick),
        leadingContent = {
            Icon(
                imageVector = Icons.Default.AccountCircle,
                contentDescription = "Status",
                modifier = Modifier.size((32 * scale).dp),
                tint = statusColor
            )
        }
    )
}

/**
 * Shows one incoming request. Accepting or rejecting is entirely up to the callbacks supplied by
 * the caller.
 */
@Composable
fun RequestItem(
    profile: FriendProfile,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float
) {
    ListItem(
        headlineContent = { Text(profile.name, fontSize = (16 * scale).sp) },
        leadingContent = {
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = "Request",
                modifier = Modifier.size((32 * scale).dp)
            )
        },
        trailingContent = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The accept and reject icons stay at 24dp whatever the scale, unlike the leading
                // icon.
                IconButton(onClick = onAccept) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Accept",
                        tint = Color(0xFF4CAF50),
                        modifier = Modifier.size(24.dp)
                    )
                }
                IconButton(onClick = onReject) {
                    Icon(
                        Icons.Default.Clear,
                        contentDescription = "Reject",
                        tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (8 * scale).dp)
    )
}

/**
 * Keeps the typed ID as local state and returns it only through onConfirm. Dismissing, by the
 * cancel button or from outside, calls onDismiss and discards the text.
 */
@Composable
fun AddFriendDialog(
    scale: Float,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    var friendId by remember { mutableStateOf("") }
    // Both buttons show icons only, so their content descriptions are their accessible labels.
    // KeyboardType.Number only asks the soft keyboard for digits, and onValueChange still accepts
    // any text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(friendId) }) {
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = LanguageChanger.get("send_friend_request"),
                    modifier = Modifier.size((20 * scale).dp)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.Cancel,
                    contentDescription = LanguageChanger.get("cancel"),
                    modifier = Modifier.size((20 * scale).dp)
                )
            }
        },
        title = { Text(LanguageChanger.get("add_friend"), fontSize = (20 * scale).sp) },
        text = {
            OutlinedTextField(
                value = friendId,
                onValueChange = { friendId = it },
                label = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size((16 * scale).dp)
                        )
                        // The 4dp gap scales with the label, so the icon and text stay
                        // proportionally spaced.
                        Spacer(modifier = Modifier.width((4 * scale).dp))
                        Text(LanguageChanger.get("enter_user_id"), fontSize = (14 * scale).sp)
                    }
                },
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(fontSize = (16 * scale).sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
    )
}
