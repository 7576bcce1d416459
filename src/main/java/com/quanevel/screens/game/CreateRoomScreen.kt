/*
 * Lets the player set up a new room and asks GameViewModel to create it. The room options live in
 * remembered states here and are edited through CreateRoomCardContent, which holds the same state
 * objects. The create button reads those states and calls createRoom. An effect opens the game
 * once the view model reports a connected room, but only after this screen has sent its own
 * request.
 */
package com.quanevel.screens.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.network.handling.GameViewModel
import com.quanevel.screens.AnimatedButton
import com.quanevel.screens.HangingTitle
import com.quanevel.screens.LoadingDotsText
import com.quanevel.tools.utils.vibrate

/**
 * The bet values offered as chips. The first one, 10, is the default bet.
 */
private val BET_OPTIONS = listOf(10, 50, 100, 500, 1000)

/**
 * Room settings (CreateRoomCardContent) and the create button; once the server has made the room
 * the lobby (game screen) opens.
 */
@Composable
fun CreateRoomScreen(vm: GameViewModel, nav: NavController) {
    val context = LocalContext.current
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    // A new room starts at two players.
    val players = remember { mutableIntStateOf(2) }
    val selectedBet = remember { mutableIntStateOf(BET_OPTIONS.first()) }
    val jokers = remember { mutableStateOf(false) }
    val isPrivate = remember { mutableStateOf(false) }
    // This is set on the create tap and never cleared. It keeps a connected room already in the
    // state from opening the game before this screen has asked for one.
    val requested = remember { mutableStateOf(false) }
    // The card is remembered once, so it keeps the first context and the same state objects for
    // the life of this screen.
    val card = remember { CreateRoomCardContent(context, players, BET_OPTIONS, selectedBet, jokers, isPrivate) }

    // Runs once on entry, before any create request can be sent.
    LaunchedEffect(Unit) { vm.resetConnection() }
    // Reruns whenever one of its three keys changes, and navigation needs all three conditions.
    // For example, a tap while connected but with roomUuid still null waits until the room id
    // arrives.
    LaunchedEffect(requested.value, uiState.connected, uiState.roomUuid) {
        if (requested.value && uiState.connected && uiState.roomUuid != null) {
            // Pops everything above menu but leaves menu in place, so going back from the game
            // returns to the menu rather than to this screen.
            nav.navigate("game") { popUpTo("menu") { inclusive = false } }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HangingTitle(LanguageChanger.get("create_label"))
        Card(Modifier.fillMaxWidth()) { with(card) { Content() } }
        // An empty message means there is no error, so nothing is drawn.
        if (uiState.errorMessage.isNotEmpty()) Text(uiState.errorMessage, color = MaterialTheme.colorScheme.error)
        // The button is disabled while loadingAction is true, which blocks a second request while
        // one is running.
        AnimatedButton(
            text = LanguageChanger.get("create_label"),
            scale = 1f,
            enabled = !uiState.loadingAction,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                vibrate(context)
                requested.value = true
                vm.createRoom(players.intValue, jokers.value, selectedBet.intValue, isPrivate.value)
            }
        )
        LoadingDotsText(loadingAction = uiState.loadingAction, scale = 1f)
        AnimatedButton(
            text = LanguageChanger.get("back_label"),
            scale = 1f,
            modifier = Modifier.fillMaxWidth(),
            onClick = { vibrate(context); nav.popBackStack() }
        )
    }
}
