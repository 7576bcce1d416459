/*
 * Builds the Compose screens for joining a game room, driven by the GameViewModel's uiState.
 * ConnectScreen resets the connection when it enters composition and clears the view model's text
 * when it leaves. In between, it collects uiState and passes it to ConnectScreenContent together
 * with a shared tab index, and it reruns connectScreenEffect whenever the connection, loading,
 * error or room fields change. ConnectPrivateRoomTab wraps ConnectForm with a title, a pulsing
 * hint and a back button, while ConnectForm uppercases and trims typed codes and submits them with
 * connectFormSubmit. OpenRoomsTab lists OpenRoom entries and reports the room_uuid of a tapped row
 * through its callback.
 */
package com.quanevel.screens.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.network.handling.GameViewModel
import com.quanevel.network.models.OpenRoom
import com.quanevel.screens.AnimatedButton
import com.quanevel.screens.HangingTitle
import com.quanevel.screens.LoadingDotsText
import com.quanevel.tools.utils.vibrate
import kotlinx.coroutines.launch

/**
 * Screen entry point; vm is shared by every composable here, so any state cleared or reset on it
 * is seen by all of them.
 */
@Composable
fun ConnectScreen(
    vm: GameViewModel,
    nav: NavController,
    prefilledRoom: String? = null
) {
    // Delegated read of the lifecycle-aware flow, so this composable recomposes when uiState
    // changes and the effect keys below see fresh values.
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    // Tab index starts at 0 and is handed down as MutableState so ConnectScreenContent can both
    // read and change it; with plain remember it is lost when the screen leaves composition.
    val selectedTabIndex = remember { mutableStateOf(0) }
    // Keyed on Unit, so the reset runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        vm.resetConnection()
    }
    // Runs only when the screen leaves composition, clearing text on vm once the user navigates
    // away.
    DisposableEffect(Unit) {
        onDispose { vm.clearText() }
    }
    Scaffold(
        containerColor = Color.Transparent
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Passing the BoxWithConstraints scope gives the content access to the measured
            // constraints; uiState is passed as a State object rather than the delegated value
            // read above.
            ConnectScreenContent(
                scope = this,
                vm = vm,
                nav = nav,
                prefilledRoom = prefilledRoom,
                selectedTabIndex = selectedTabIndex,
                uiState = vm.uiState.collectAsStateWithLifecycle()
            )
        }
        // Restarts when any of the four keys changes, cancelling the previous run; other uiState
        // fields changing do not retrigger it.
        LaunchedEffect(uiState.connected, uiState.loadingAction, uiState.errorMessage, uiState.roomUuid) {
            connectScreenEffect(nav, uiState)
        }
    }
}

/**
 * Private-room join tab; errorMessage, connected, activeRoomUuid and loadingAction are passed in
 * from the caller rather than read from vm here.
 */
@Composable
fun ConnectPrivateRoomTab(
    vm: GameViewModel,
    nav: NavController,
    prefilledRoom: String?,
    scaleFactor: Float,
    errorMessage: String,
    connected: Boolean,
    activeRoomUuid: String?,
    loadingAction: Boolean,
) {
    // Seeded once from prefilledRoom, so a null gives an empty field, and a later change to
    // prefilledRoom does not reset it because remember has no key.
    var roomUuid by remember { mutableStateOf(prefilledRoom ?: "") }
    // One-shot guard that is never reset, so repeated back taps during the pop transition cannot
    // pop more than one entry.
    var pressed by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    val ctx = LocalContext.current
    // Vertical scrolling keeps the form reachable when the scaled content is taller than the
    // screen.
    Box(
        Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp * scaleFactor),
        contentAlignment = Alignment.Center
    ) {
        // Visibility starts false and turns true, so this only plays the enter animation once on
        // first composition.
        AnimatedVisibility(
            visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
            enter = fadeIn(
                animationSpec = tween(800)
            ) + slideInVertically(
                animationSpec = tween(
                    durationMillis = 800,
                    easing = FastOutSlowInEasing
                ),
                initialOffsetY = { fullHeight -> -fullHeight / 3 }
            )
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp * scaleFactor)
            ) {
                HangingTitle(LanguageChanger.get("connect_label"), scaleFactor)

                // Alpha goes from 0.85 to 1 over 3000 ms and back again in Reverse mode, so one
                // full pulse takes 6 seconds.
                val adviceTransition = rememberInfiniteTransition(label = "advice")
                val animAlpha by adviceTransition.animateFloat(
                    initialValue = 0.85f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(durationMillis = 3000, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "adviceAlpha"
                )
                // The negative offset moves the hint up toward the title without changing its
                // layout size, so the 16 dp column spacing still applies below it.
                Text(
                    text = LanguageChanger.get("connect_advice_label"),
                    modifier = Modifier.offset(y = -24.dp * scaleFactor),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = animAlpha),
                        fontSize = 14.sp * scaleFactor,
                        letterSpacing = (0.5f * scaleFactor).sp
                    ),
                )

                // playerUuid is always empty from this tab, and roomUuid only sets the form's
                // starting text because ConnectForm keeps its own copy.
                ConnectForm(
                    vm = vm,
                    roomUuid = roomUuid,
                    playerUuid = "",
                    onRoomChange = {
                        roomUuid = it
                        if (errorMessage.isNotEmpty()) {
                            // Clearing only when an error is showing avoids a view model call on
                            // every keystroke.
                            vm.clearText()
                        }
                    },
                    scale = scaleFactor,
                    errorMessage = errorMessage,
                    connected = connected,
                    activeRoomUuid = activeRoomUuid,
                    loadingAction = loadingAction
                )

                Spacer(Modifier.height(48.dp * scaleFactor))

                // The tap vibrates every time, but only the first tap navigates.
                AnimatedButton(
                    text = LanguageChanger.get("back_label"),
                    scale = scaleFactor,
                    enabled = true,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        vibrate(ctx)
                        if (!pressed) {
                            pressed = true
                            nav.popBackStack()
                        }
                    }
                )
            }
        }
    }
}

/**
 * Open-room list; the error line shows above whichever one of loading, empty or list states is
 * active.
 */
@Composable
fun OpenRoomsTab(
    rooms: List<OpenRoom>,
    loadingAction: Boolean,
    errorMessage: String,
    onRoomClick: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Medium
                )
            )
        }

        // Loading takes precedence, so even a non-empty rooms list is hidden while loadingAction
        // is true.
        if (loadingAction) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (rooms.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(LanguageChanger.get("no_open_rooms"))
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by room_uuid so row state follows a room when the list reorders;
                // LazyColumn requires these keys to be unique.
                items(
                    rooms,
                    key = { room -> room.room_uuid }
                ) { room ->
                    OpenRoomItem(room, onRoomClick)
                }
            }
        }
    }
}

/**
 * Plain text row; the whole width is clickable and passes only the room's uuid to the callback.
 */
@Composable
private fun OpenRoomItem(
    room: OpenRoom,
    onRoomClick: (String) -> Unit
) {
    Text(
        text = room.room_uuid,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onRoomClick(room.room_uuid) }
    )
}

/**
 * Room-code input and connect button; it submits its own inputText, not the roomUuid argument.
 */
@Composable
fun ConnectForm(
    vm: GameViewModel,
    roomUuid: String,
    playerUuid: String,
    onRoomChange: (String) -> Unit,
    scale: Float,
    errorMessage: String,
    connected: Boolean,
    activeRoomUuid: String?,
    loadingAction: Boolean
) {
    // Coroutines launched here are cancelled when the form leaves composition.
    val scope = rememberCoroutineScope()
    var pressed by remember { mutableStateOf(false) }
    // pressed animates the button scale to 0.96 while a submit is in flight and back to 1 when it
    // ends.
    val scaleAnim by animateFloatAsState(
        if (pressed) 0.96f else 1f,
        label = "pressScale"
    )

    // Local copy seeded from roomUuid on first composition only; later roomUuid values from the
    // parent are not read back.
    var inputText by remember { mutableStateOf(roomUuid) }

    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp * scale)
    ) {
        // The label and visual transformation only change how the text is shown; the stored value
        // is already uppercased and capped.
        OutlinedTextField(
            value = inputText,
            onValueChange = { newText ->
                // Room codes are kept uppercase and at most five characters long
                val newValue = newText.uppercase().take(5)
                if (newValue != inputText) {
                    // Example: typing "ab3dxyz" stores "AB3DX"; an edit that does not change the
                    // trimmed value leaves inputText as it was.
                    inputText = newValue
                }

                onRoomChange(newValue)

                if (errorMessage.isNotEmpty()) {
                    // onRoomChange above still runs on every edit, even when the stored value did
                    // not change.
                    vm.clearText()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                fontSize = 18.sp * scale,
                letterSpacing = (1f * scale).sp
            ),
            label = { ConnectRoomLabel() },
            visualTransformation = AnimatedUppercaseTransformation(scale),
            shape = MaterialTheme.shapes.medium,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = MaterialTheme.colorScheme.onSurface,
                unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                cursorColor = MaterialTheme.colorScheme.onSurface,
            )
        )

        // The error is shown here inside the form as well as cleared by the edit handler above, so
        // it disappears on the next keystroke.
        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 14.sp * scale,
                    fontWeight = FontWeight.Medium
                )
            )
        }

        // Enabled only when not loading and either not connected or without an active room; for
        // example, connected=true with activeRoomUuid "AB3DX" disables it.
        OutlinedButton(
        onClick = {
            pressed = true
            vibrate(ctx)
            scope.launch {
                 // Suspends until connectFormSubmit returns, so the pressed scale is held for the
                 // whole submit.
                 connectFormSubmit(vm, connected, activeRoomUuid, playerUuid, inputText)
                 // Resets the scale only after the submit returns inside the launched coroutine.
                 pressed = false
            }
        },
            modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp * scale)
            .scale(scaleAnim),
            enabled = !loadingAction && (!connected || activeRoomUuid == null),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface
            ),
            border = ButtonDefaults.outlinedButtonBorder(enabled = true)
        ) {
            Text(
                text = LanguageChanger.get("connect_to_room"),
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 18.sp * scale,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = (0.3f * scale).sp
                )
            )
        }

        // Loading dots follow the same loadingAction flag that disables the button.
        LoadingDotsText(loadingAction = loadingAction, scale = scale)
    }
}
