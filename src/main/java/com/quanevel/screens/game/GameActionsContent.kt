/*
 * Connects the game action bar to the view model. It copies fields of GameUiState and the caller's
 * state holders into GameActions and turns each callback into a vibration followed by a view model
 * call. As an extension on AnimatedVisibilityScope it can only be called inside
 * animated-visibility content.
 */
package com.quanevel.screens.game

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quanevel.network.handling.GameUiState
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.utils.vibrate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AnimatedVisibilityScope.GameActionsContent(
    uiState: GameUiState,
    isMyTurn: Boolean,
    context: Context,
    vm: GameViewModel,
    scope: CoroutineScope,
    selectedCards: MutableState<Set<Int>>,
    isFlinging: MutableState<Boolean>,
    selectedRank: MutableState<Card.CardRank?>,
) {
    // selectedCards and isFlinging go in as .value snapshots, so GameActions only reads them; the
    // writable holders go to flingSelectedCards instead.
    GameActions(
        gameStarted     = uiState.gameStarted,
        isCreator       = uiState.isCreator,
        isMyTurn        = isMyTurn,
        gameStop        = uiState.gameStop,
        selectedCards   = selectedCards.value,
        withGameJoker   = uiState.withGameJoker,
        onStartGame     = { context.vibrate(); vm.startGame() },
        onLie           = { context.vibrate(); vm.checkLie(isBelieve = false, isJoker = null) },
        onUseJoker      = { context.vibrate(); vm.useJoker() },
        onConfirmCards  = {
            context.vibrate(); scope.launch {
                // Runs in the caller's coroutine scope, so it may suspend, and it uses the uiState
                // captured when this callback was built.
                flingSelectedCards(
                    uiState        = uiState,
                    vm             = vm,
                    isFlinging     = isFlinging,
                    selectedRank   = selectedRank,
                    selectedCards  = selectedCards
                )
            }
        },
        isFlinging      = isFlinging.value,
    )
}
