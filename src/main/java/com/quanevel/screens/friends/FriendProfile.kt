/*
 * Shows a friend's profile with one action button at the bottom. The view model's state and event
 * flow drive the screen: entering it loads the profile, one-shot events go to a collector that
 * holds the snackbar host and the NavController, and a true deleteSuccess pops the back stack. The
 * bottom bar shows exactly one action, chosen by isPublicView and roomId: remove, invite to a
 * room, or add friend. DeleteButton and InviteButton use the same press pattern: set a pressed
 * flag, vibrate, wait 100 ms in a coroutine, then clear the flag and run the callback.
 * ProfileDetails works out online status from lastActive in epoch seconds and prints timestamps
 * through formatTimestamp.
 */
package com.quanevel.screens.friends

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.FriendProfile
import com.quanevel.screens.AnimatedButton
import com.quanevel.screens.HangingTitle
import com.quanevel.tools.utils.vibrate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * roomId is read only in the public-view branch, where a non-null value swaps the add-friend
 * button for the invite button.
 */
@Composable
fun FriendProfileScreen(
    nav: NavController,
    friendId: Int,
    isPublicView: Boolean = false,
    roomId: String? = null,
    vm: FriendProfileViewModel = viewModel()
) {
    val uiState by vm.uiState.collectAsState()
    val context = LocalContext.current
    val inviteLoading by vm.inviteLoading.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The Unit key starts this collector once, when the screen enters composition, and keeps it
    // running until the screen leaves; recomposition does not restart it, so events are not
    // collected twice.
    LaunchedEffect(Unit) {
        vm.eventFlow.collect(FriendProfileScreenEventCollector(snackbarHostState, nav))
    }


    // Keyed on friendId and isPublicView, so a recomposition with the same arguments does not
    // reload, while a change to either one cancels the old effect and reloads.
    LaunchedEffect(friendId, isPublicView) {
        vm.loadProfile(friendId, isPublicView)
    }

    // This reruns each time deleteSuccess changes. The first run, with false, does nothing, and
    // the back stack is popped only once the flag turns true.
    LaunchedEffect(uiState.deleteSuccess) {
        if (uiState.deleteSuccess) {
            nav.popBackStack()
        }
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
        },
        bottomBar = {
            BottomAppBar(
                containerColor = Color.Transparent,
                tonalElevation = 0.dp
            ) {
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    val scaleFactor = 1f
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A friend's own profile (not a public view) only offers removal and
                        // never invite or add-friend.
                        if (!isPublicView) {
                            // The callback reads uiState.profile only when tapped. If the profile
                            // has not loaded yet, the tap still animates and vibrates but calls
                            // nothing on the view model.
                            DeleteButton(
                                scale = scaleFactor,
                                isDeleting = uiState.isDeleting,
                                onClick = { uiState.profile?.let { vm.removeFriend(it.id) } },
                                modifier = Modifier.fillMaxWidth(1f)
                            )
                        } else {
                            // In this branch isPublicView is already true, so the choice between
                            // invite and add friend depends only on whether roomId is non-null.
                            val isInviteEnabled = roomId != null && isPublicView
                            if (isInviteEnabled) {
                                InviteButton(
                                    scale = scaleFactor,
                                    modifier = Modifier.fillMaxWidth(1f),
                                    isLoading = inviteLoading,
                                    onClick = { uiState.profile?.let { vm.inviteFriend(it.id, roomId) } }
                                )
                            } else {
                                // Add friend is disabled while an invite request is loading or
                                // when the view model reports the two users are already friends.
                                AnimatedButton(
                                    text = LanguageChanger.get("add_friend_label"),
                                    scale = scaleFactor,
                                    enabled = !(inviteLoading || uiState.isFriend),
                                    modifier = Modifier.fillMaxWidth(1f),
                                    onClick = {
                                        uiState.profile?.let { vm.addFriend(it.id) }
                                    }
                                )
                            }
                        }
                    }
                }
            }


        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ){ padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            FriendProfileBoxContent(
                uiState = vm.uiState.collectAsState(),
            )
        }
    }
}
@Composable
fun DeleteButton(
    scale: Float,
    modifier: Modifier = Modifier,
    isDeleting: Boolean,
    onClick: () -> Unit
) {
    // buttonPressed only sets the animation target: 0.96 while pressed and 1 otherwise, and
    // animateFloatAsState moves the scale smoothly between them.
    var buttonPressed by remember { mutableStateOf(false) }
    val scaleAnim by animateFloatAsState(
        targetValue = if (buttonPressed) 0.96f else 1f,
        label = "pressScale"
    ); val scope=rememberCoroutineScope(); val context= LocalContext.current

    // The callback runs 100 ms after the tap, once the shrink has started, and the flag is cleared
    // just before it. The scope belongs to this composable, so if the button leaves composition
    // within those 100 ms, the coroutine is cancelled and onClick never runs.
    Button(
        onClick = {
            buttonPressed = true; vibrate(context)
            scope.launch {
                kotlinx.coroutines.delay(100)
                buttonPressed = false; onClick()
            }
        },
        enabled = !isDeleting,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = (52 * scale).dp)
            .scale(scaleAnim),
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
            disabledContainerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f)
        )
    ) {
        // A change in isDeleting animates the swap between the spinner and the icon-and-label row,
        // and the spinner takes the button's current content colour.
        AnimatedContent(targetState = isDeleting, label = "DeleteButtonAnim") { deleting ->
            if (deleting) {
                CircularProgressIndicator(modifier = Modifier.size((24 * scale).dp), color = LocalContentColor.current)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(Icons.Default.DeleteForever, null)
                    Spacer(modifier = Modifier.width((8 * scale).dp))
                    Text(
                        text = LanguageChanger.get("delete_profile_btn"),
                        fontSize = (16 * scale).sp
                    )
                }
            }
        }
    }
}

@Composable
fun InviteButton(
    scale: Float,
    modifier: Modifier = Modifier,
    isLoading: Boolean,
    onClick: () -> Unit
) {
    // This uses the same press-scale and delayed-callback pattern as DeleteButton.
    var buttonPressed by remember { mutableStateOf(false) }
    val scaleAnim by animateFloatAsState(
        targetValue = if (buttonPressed) 0.96f else 1f,
        label = "press"
    ); val scope = rememberCoroutineScope(); val context = LocalContext.current

    Button(
        onClick = {
            buttonPressed = true; vibrate(context)
            scope.launch { kotlinx.coroutines.delay(100); buttonPressed = false; onClick() }
        },
        modifier = modifier
            .defaultMinSize(minHeight = (52 * scale).dp)
            .scale(scaleAnim),
        shape = MaterialTheme.shapes.medium,
        enabled = !isLoading,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        // Unlike DeleteButton, the spinner and the label swap here with no transition.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size((24 * scale).dp), color = MaterialTheme.colorScheme.onPrimary)
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(Icons.Default.Send, contentDescription = null)
                Spacer(modifier = Modifier.width((8 * scale).dp))
                Text(
                    text = LanguageChanger.get("invite_label"),
                    fontSize = (16 * scale).sp
                )
            }
        }
    }
}

@Composable
fun ProfileDetails(profile: FriendProfile, scale: Float) {
    // Online means active within the last 30 seconds (lastActive is in epoch seconds)
    val isOnline = (System.currentTimeMillis() / 1000) - profile.lastActive < 30
    // Online status sets both the label and statusColor, and that colour is reused for the avatar
    // border, the avatar tint and the status text. For example, with now at 1_000_100 s and
    // lastActive at 1_000_080 s, the gap is 20 s and the user shows as online. A lastActive later
    // than now gives a negative gap, which also counts as online.
    val statusText = if (isOnline) LanguageChanger.get("in_online") else LanguageChanger.get("in_offline")
    val statusColor = if (isOnline) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant


    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = (24 * scale).dp, vertical = (32 * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy((16 * scale).dp)
    ) {
        // The circle is 90 dp across at scale 1 and its border is 3 dp. The icon inside is padded
        // 8 dp on every side, so it fills 74 dp.
        Surface(
            modifier = Modifier.size((90 * scale).dp),
            shape = CircleShape,
            tonalElevation = 4.dp,
            color = MaterialTheme.colorScheme.primaryContainer,
            border = BorderStroke((3 * scale).dp, statusColor)
        ) {
            Icon(
                Icons.Default.AccountCircle,
                contentDescription = LanguageChanger.get("avatar_label"),
                modifier = Modifier
                    .padding((8 * scale).dp)
                    .fillMaxSize()
            , tint = statusColor)
        }

        Spacer(Modifier.height((8 * scale).dp))

        HangingTitle(profile.name, 1.1f * scale)

        // The negative offset moves the status text up under the title after layout without
        // changing the Column's spacing. At scale 1, the 16 dp gap from spacedBy shrinks on screen
        // to 4 dp.
        Text(
            text = statusText,
            color = statusColor,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = (16 * scale).sp),
            modifier = Modifier.offset(y = (-12 * scale).dp)
        )

        Spacer(Modifier.height((24 * scale).dp))

        // The card has zero elevation and uses the surfaceVariant colour to stand apart from the
        // background.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Column(
                modifier = Modifier.padding((16 * scale).dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy((12 * scale).dp)
            ) {
                // Each row calls formatTimestamp, a composable, from its own position in the tree,
                // so each timestamp row keeps its own remembered formatter and formatted string.
                ProfileInfoRow(LanguageChanger.get("uid_player"), profile.id.toString(), scale)
                ProfileInfoRow(LanguageChanger.get("friends_count"), profile.friendsCount.toString(), scale)
                ProfileInfoRow(LanguageChanger.get("data_registration"), formatTimestamp(profile.createAt), scale)
                ProfileInfoRow(LanguageChanger.get("last_active"), formatTimestamp(profile.lastActive), scale)
            }
        }
    }
}

@Composable
fun ProfileInfoRow(label: String, value: String, scale: Float) {
    // The label takes weight 1, so it fills all the width the value does not need and wraps there.
    // The value is measured first at its natural width and sits at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = (14 * scale).sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )

        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = (14 * scale).sp,
                fontWeight = FontWeight.Bold
            ),
        )
    }
}


/**
 * This is a composable only because it uses remember. It multiplies seconds by 1000 to get the
 * millisecond value Date expects, so 90 becomes 90_000 ms.
 */
@Composable
fun formatTimestamp(seconds: Long): String {
    // The formatter is created once per call site with the locale at that moment. A later change
    // of the default locale does not affect it until this call leaves composition and comes back.
    // The default time zone applies when the value is formatted.
    val date = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    // With seconds and the formatter as keys, the string is formatted again only when seconds
    // changes, not on every recomposition.
    return remember(seconds, date) { date.format(Date(seconds * 1000)) }
}
