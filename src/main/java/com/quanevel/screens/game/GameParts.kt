/*
 * Pieces of the room and game screens: labels, the player count and bet pickers, the emoji picker
 * cell, the action row, and helpers that act on GameViewModel. The composables only draw and
 * report taps. The plain functions connectFormSubmit, connectScreenEffect and flingSelectedCards
 * carry the decisions: they read a GameUiState snapshot and call the view model or NavController.
 * flingSelectedCards and GameActions share the isFlinging flag, which keeps the action buttons off
 * while a move is being sent.
 */
package com.quanevel.screens.game

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.network.handling.GameUiState
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.constants.EmojiItem
import com.quanevel.tools.utils.vibrate

/** A bold label, for the game's main buttons. */
@Composable
fun HotText(text: String, fontSize: TextUnit = 16.sp) {
    // Bold at 16 sp unless the caller gives another size.
    Text(text, fontSize = fontSize, fontWeight = FontWeight.Bold)
}

@Composable
fun ExitOrMenuButtonContent() {
    // A fixed label that is not looked up through LanguageChanger, so it reads the same in every
    // language.
    HotText("Выход в меню")
}

@Composable
fun ConnectRoomLabel() {
    Text(LanguageChanger.get("room_code_label"))
}

/** The connect button's action: connects to the typed room unless a room is already active. */
suspend fun connectFormSubmit(vm: GameViewModel, connected: Boolean, activeRoomUuid: String?, playerUuid: String, inputText: String) {
    // The text and a true flag are wrapped in new state holders made here, so whatever
    // resetConnectForm writes into them is not seen by the caller.
    resetConnectForm(vm, connected, activeRoomUuid, playerUuid, androidx.compose.runtime.mutableStateOf(inputText), androidx.compose.runtime.mutableStateOf(true))
}

/** Once the server has put this player in a room, the connect screen gives way to the game. */
fun connectScreenEffect(nav: NavController, uiState: GameUiState) {
    // All three conditions must hold: connected, a room id, and no action in progress. Navigation
    // therefore waits until the pending action has finished.
    if (uiState.connected && uiState.roomUuid != null && !uiState.loadingAction) {
        nav.navigate("game") {
            // menu stays on the stack below the game. launchSingleTop keeps a repeated call from
            // stacking a second game screen on top of the first.
            popUpTo("menu") { inclusive = false }
            launchSingleTop = true
        }
    }
}

@Composable
fun SectionTitle(text: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

/** Minus and plus around the count; neither goes past minPlayers..maxPlayers. */
@Composable
fun PlayerCountSelector(selectedCount: Int, minPlayers: Int, maxPlayers: Int, onCountChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The buttons only disable at the limits, and the new count goes to onCountChange
        // unchecked. For example, with min 2 and max 6, minus turns off at 2 and plus turns off at
        // 6.
        IconButton(onClick = { onCountChange(selectedCount - 1) }, enabled = selectedCount > minPlayers) {
            Icon(Icons.Default.Remove, contentDescription = "-")
        }
        Text("$selectedCount", style = MaterialTheme.typography.headlineSmall)
        IconButton(onClick = { onCountChange(selectedCount + 1) }, enabled = selectedCount < maxPlayers) {
            Icon(Icons.Default.Add, contentDescription = "+")
        }
    }
}

/** One chip a bet option; the tapped one becomes the selected bet. */
fun betOptionItem(options: List<Int>, ctx: Context, selectedBet: MutableIntState): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val bet = options[index]
    FilterChip(
        selected = selectedBet.intValue == bet,
        onClick = { vibrate(ctx); selectedBet.intValue = bet },
        label = { Text("$bet") }
    )
}

/** A cell of the emoji picker: sends the emoji and closes the picker. */
@Composable
fun EmojiItem(emojiList: List<EmojiItem>, index: Int, vm: GameViewModel, context: Context, showEmojiPicker: MutableState<Boolean>) {
    // index must lie within emojiList. The emoji's id serves as the image's description and is
    // also what sendEmoji sends.
    val emoji = emojiList[index]
    Image(
        painter = painterResource(emoji.resId),
        contentDescription = emoji.id,
        modifier = Modifier.size(56.dp).clickable {
            vibrate(context)
            vm.sendEmoji(emoji.id)
            // The picker closes in the same tap, after the emoji has been sent.
            showEmojiPicker.value = false
        }
    )
}

/** The player's actions: start (creator, before the game), move the selected cards, call a lie, use a joker. */
@Composable
fun GameActions(
    gameStarted: Boolean,
    isCreator: Boolean,
    isMyTurn: Boolean,
    gameStop: Boolean,
    selectedCards: Set<Int>,
    withGameJoker: Boolean,
    onStartGame: () -> Unit,
    onLie: () -> Unit,
    onUseJoker: () -> Unit,
    onConfirmCards: () -> Unit,
    isFlinging: Boolean,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
        // Before the game starts, only the creator gets a button, and other players see an empty
        // row.
        if (!gameStarted) {
            if (isCreator) Button(onClick = onStartGame) { HotText(LanguageChanger.get("start_game_label")) }
        } else {
            // Every action also needs it to be this player's turn and the game not stopped.
            // isFlinging turns the actions off while flingSelectedCards runs.
            val canAct = isMyTurn && !gameStop && !isFlinging
            // Move additionally needs at least one selected card.
            Button(onClick = onConfirmCards, enabled = canAct && selectedCards.isNotEmpty()) { HotText(LanguageChanger.get("move_label")) }
            OutlinedButton(onClick = onLie, enabled = canAct) { HotText(LanguageChanger.get("lie_label")) }
            // The joker chip shows only in rooms played with jokers.
            if (withGameJoker) AssistChip(onClick = onUseJoker, enabled = canAct, label = { Text(LanguageChanger.get("joker_label")) })
        }
    }
}

/**
 * Sends the selected cards as a move with the chosen rank (the rank only when the table has none
 * declared yet), then clears the selection.
 */
suspend fun flingSelectedCards(
    uiState: GameUiState,
    vm: GameViewModel,
    isFlinging: MutableState<Boolean>,
    selectedRank: MutableState<Card.CardRank?>,
    selectedCards: MutableState<Set<Int>>
) {
    // Set first, so that GameActions disables its buttons for as long as this function runs.
    isFlinging.value = true
    // A rank is sent only when none is declared yet; once a rank is declared, null goes out
    // whatever was picked. For example, with no declared rank and QUEEN chosen, 10 is sent.
    val rank = if (uiState.declaredRank == null) selectedRank.value?.ordinal else null
    vm.move(selectedCards.value.toList(), rank)
    // The selection and the chosen rank are cleared only after vm.move returns.
    selectedCards.value = emptySet()
    selectedRank.value = null
    isFlinging.value = false
}
