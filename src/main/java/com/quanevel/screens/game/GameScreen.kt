/*
 * Renders the room from GameViewModel's uiState: header, player row, table, the sorted hand, rank
 * chips and actions, then the end-of-game block, the emoji sheet and the exit dialog. Card
 * selection, the chosen rank and the flinging flag live in remembered state here and are shared by
 * the hand, the chips and GameActionsContent. GameResult plays the balance change and clears it
 * through the view model once every letter's step has finished. ReconnectScreen watches
 * reconnectState and uiState and moves to the game route once the room is restored.
 */
package com.quanevel.screens.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.quanevel.animates.PlayersRow
import com.quanevel.animates.PlayingCardView
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.PlayerStatus
import com.quanevel.models.PlayerUiModel
import com.quanevel.network.handling.GameUiState
import com.quanevel.network.handling.GameViewModel
import com.quanevel.network.models.ReconnectState
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.cards.ProvideCardPainterCache
import com.quanevel.tools.cards.RankUtils
import com.quanevel.tools.utils.vibrate
import kotlinx.coroutines.launch

/**
 * Indexed by card % 4, while card / 4 is the rank index and 52 and above is a joker. For example
 * card 13 gives rank 3 with SUITS[1], and card 53 gives the joker name.
 */
private val SUITS = listOf("пики", "трефы", "бубны", "червы")

/** A card's name for screen readers: rank and suit (the deck's order: spades, clubs, diamonds, hearts), or joker. */
fun cardName(card: Int) = if (card >= 52) "Джокер" else "${RankUtils.toHuman(card / 4)} ${SUITS[card % 4]}"

/** Connected players first, then those who left; the one to move is marked. */
fun playersOf(state: GameUiState): List<PlayerUiModel> =
    state.playersConnect.map { (uuid, name) ->
        PlayerUiModel(uuid, name, PlayerStatus.ACTIVE, state.playerCardsCount[uuid] ?: 0, uuid == state.currentPlayer,
            activeEmoji = state.activeEmojis[uuid])
    } + state.disconnectedPlayers.filterKeys { it !in state.playersConnect }.map { (uuid, name) ->
        val timer = state.reconnectTimers[uuid]
        // The filterKeys above drops anyone also in playersConnect, so a player appears once. The
        // status depends only on the reconnect timer: an entry gives RECONNECTING and passes its
        // value on as Long, no entry gives DISCONNECTED. A missing card count shows as 0.
        PlayerUiModel(uuid, name, if (timer != null) PlayerStatus.RECONNECTING else PlayerStatus.DISCONNECTED,
            state.playerCardsCount[uuid] ?: 0, uuid == state.currentPlayer, timer?.toLong(), state.activeEmojis[uuid])
    }

/**
 * The lobby and the game: players, table, hand, the actions, emoji, sets and the end of the game.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen(vm: GameViewModel, nav: NavController, settings: SettingsDataStore) {
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The tapped cards, held as card values. The hand toggles them and GameActionsContent reads
    // them.
    val selectedCards = remember { mutableStateOf(setOf<Int>()) }
    // Not read in this composable; it is only handed on to GameActionsContent.
    val isFlinging = remember { mutableStateOf(false) }
    // Set by the rank chips below and passed to GameActionsContent. It keeps the last choice after
    // the chips disappear.
    val selectedRank = remember { mutableStateOf<Card.CardRank?>(null) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    // The null check stops a null playerUuid from matching a null currentPlayer, which would
    // otherwise count as the player's turn.
    val isMyTurn = uiState.playerUuid != null && uiState.playerUuid == uiState.currentPlayer

    ProvideCardPainterCache(settings) {
        Scaffold(containerColor = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("${LanguageChanger.get("room_code_label")}: ${uiState.roomUuid ?: ""}", style = MaterialTheme.typography.titleLarge)
                Text("${LanguageChanger.get("bet_label")}: ${uiState.bet}")
                PlayersRow(playersOf(uiState))
                // Error and success lines appear only when their text is non-empty, so both can
                // show at once.
                if (uiState.errorMessage.isNotEmpty()) Text(uiState.errorMessage, color = MaterialTheme.colorScheme.error)
                if (uiState.successMessage.isNotEmpty()) Text(uiState.successMessage, color = MaterialTheme.colorScheme.primary)
                GameResult(uiState, vm)

                if (uiState.gameStarted) {
                    Text("${LanguageChanger.get("table_label")}: ${uiState.tableCards}")
                    uiState.declaredRank?.let { Text("${LanguageChanger.get("declared_rank_label")}: ${RankUtils.toHuman(it)}") }
                    // The loser's name comes from connected players, then from those who left, and
                    // falls back to the raw uuid. Only an isLie of exactly true gives the caught
                    // phrase; false and null both give the not-caught one.
                    uiState.lieLoser?.let { loser ->
                        val name = uiState.playersConnect[loser] ?: uiState.disconnectedPlayers[loser] ?: loser
                        Text(LanguageChanger.get(if (uiState.isLie == true) "lie_caught" else "lie_not_caught", mapOf("nickname" to name)))
                    }
                    if (uiState.sets.isNotEmpty()) {
                        // The helper is built once per composition and then called with each row's
                        // scope and index.
                        val history = SetsHistoryItem(uiState.sets, uiState.playersConnect, uiState.disconnectedPlayers)
                        // The height is capped at 120 dp, so a long history scrolls inside its own
                        // list instead of pushing the hand down.
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 120.dp)) {
                            items(uiState.sets.size) { index -> history(this, index) }
                        }
                    }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The display order comes from RankUtils.sortCards. Because selection is
                        // kept by card value, this order does not affect it.
                        items(RankUtils.sortCards(uiState.playerHand)) { card ->
                            Box(Modifier.semantics(mergeDescendants = true) { contentDescription = cardName(card) }) {
                                // Cards can be tapped only on the player's own turn and before the
                                // game has ended.
                                PlayingCardView(card, card in selectedCards.value, isMyTurn && !uiState.isEnd) {
                                    // Tapping a selected card removes it and tapping any other
                                    // card adds it, so the set never holds duplicates.
                                    selectedCards.value = if (it in selectedCards.value) selectedCards.value - it else selectedCards.value + it
                                }
                            }
                        }
                    }
                    // The chips show only on the player's own turn while no rank is declared. Once
                    // declaredRank is set, they disappear.
                    if (isMyTurn && uiState.declaredRank == null) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The chips follow the order of Card.CardRank.entries. Each label
                            // passes the ordinal through the same RankUtils.toHuman that cardName
                            // uses for card / 4.
                            items(Card.CardRank.entries) { rank ->
                                FilterChip(
                                    selected = selectedRank.value == rank,
                                    onClick = { selectedRank.value = rank },
                                    label = { Text(RankUtils.toHuman(rank.ordinal)) }
                                )
                            }
                        }
                    }
                }

                AnimatedVisibility(visible = !uiState.isEnd) {
                    GameActionsContent(uiState, isMyTurn, context, vm, scope, selectedCards, isFlinging, selectedRank)
                }
                if (uiState.isEnd) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // showExitDialog is passed only here, so the dialog below can be raised
                        // only from FinishedContent.
                        FinishedContent(showExitDialog)
                        // GameActionButtons takes the view model and the context as receivers, so
                        // the nested with calls bring both into scope.
                        with(vm) { with(context) { GameActionButtons(uiState) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (uiState.gameStarted && !uiState.isEnd) {
                        TextButton(onClick = { vibrate(context); showEmojiPicker.value = true }) { HotText(LanguageChanger.get("emoji_label")) }
                    }
                    // Invites are offered only in the lobby and only once a room id is known. The
                    // id goes to the friends route as the roomId query argument that friendsScreen
                    // reads.
                    if (!uiState.gameStarted && uiState.roomUuid != null) {
                        TextButton(onClick = { vibrate(context); nav.navigate("friends?roomId=${uiState.roomUuid}") }) {
                            HotText(LanguageChanger.get("invite_label"))
                        }
                    }
                    with(vm) { with(nav) { ExitToMenuButton() } }
                }
            }
        }
    }

    if (showEmojiPicker.value) {
        ModalBottomSheet(onDismissRequest = { showEmojiPicker.value = false }) {
            // Content is called with the built EmojiPickerSheetContent as its receiver. The sheet
            // stays up as long as the flag is true.
            with(EmojiPickerSheetContent(vm, context, showEmojiPicker)) { Content() }
        }
    }
    // The confirm button is the same ExitToMenuButton as in the bottom row. Dismissing or
    // cancelling only lowers the flag.
    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            confirmButton = { with(vm) { with(nav) { ExitToMenuButton() } } },
            dismissButton = { TextButton(onClick = { showExitDialog.value = false }) { Text(LanguageChanger.get("cancel")) } },
            text = { Text(LanguageChanger.get("you_can_leave")) }
        )
    }
}

/**
 * The balance change of a finished game, shown letter by letter with WinnerAnimationStep, then
 * cleared.
 */
@Composable
private fun GameResult(uiState: GameUiState, vm: GameViewModel) {
    // Nothing is composed while there is no result, and the early return also takes the animation
    // effect out of composition.
    val change = uiState.gameResultAnimation ?: return
    // A positive change gets a plus sign and other values keep their own: 25 gives "+25", -10
    // gives "-10", 0 gives "0".
    val text = (if (change > 0) "+" else "") + change
    // There is one step per character, rebuilt when change changes: "+25" gives three steps, for
    // indices 0 to 2.
    val steps = remember(change) { text.indices.map { WinnerAnimationStep(it, Animatable(0f)) } }
    LaunchedEffect(change) {
        // All steps run at once and are joined before the clear. Clearing earlier would null
        // gameResultAnimation, drop this composable and cancel the steps still running.
        steps.map { step -> launch { step.run() } }.forEach { it.join() }
        vm.clearGameResultAnimation()
    }
    Row {
        // Each character fades as its step's value rises: a value of 0.4 gives alpha 0.8, and 1
        // gives half opacity.
        text.forEachIndexed { i, c ->
            Text("$c", fontSize = 32.sp, color = if (change > 0) Color(0xFF2F9333) else MaterialTheme.colorScheme.error,
                modifier = Modifier.alpha(1f - steps[i].anim.value * 0.5f))
        }
    }
}

/**
 * Shown while a stored room is being rejoined; the game opens once the server has taken the
 * player back.
 */
@Composable
fun ReconnectScreen(vm: GameViewModel, nav: NavController) {
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val reconnectState by vm.reconnectState.collectAsState()
    // The effect restarts when any key changes. It navigates only when the room is restored,
    // uiState reports connected and a room id is set.
    LaunchedEffect(reconnectState, uiState.connected, uiState.roomUuid) {
        if (reconnectState is ReconnectState.Restored && uiState.connected && uiState.roomUuid != null) {
            // Popping up to menu, but not including it, removes this screen and keeps the menu, so
            // going back from the game returns to the menu.
            nav.navigate("game") { popUpTo("menu") { inclusive = false } }
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            CircularProgressIndicator()
            Text(LanguageChanger.get("reconnect_label"), color = MaterialTheme.colorScheme.onBackground)
        }
    }
}
