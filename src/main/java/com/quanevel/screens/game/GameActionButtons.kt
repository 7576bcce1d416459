/*
 * Shows the replay action for a finished game, chosen from the UI state. The creator gets a button
 * that starts a replay room. Another player gets a differently coloured button that joins the
 * replay room once its UUID is known. Each click vibrates first.
 */
package com.quanevel.screens.game

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quanevel.network.handling.GameUiState
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.utils.vibrate

@Composable
context(vm: GameViewModel, context: Context)
fun GameActionButtons(uiState: GameUiState,
) {
    // The branches are checked in order, so a creator always sees the replay button. When neither
    // case holds, nothing is drawn.
    when {
        uiState.isCreator -> {
            Button(
                onClick = {
                    vibrate(context);
                    vm.createReplayGame()
                }) { HotText("ПЕРЕИГРАТЬ", fontSize = 18.sp) }
        }


        // This branch is only reached when the player is not the creator and a replay room id is
        // already present in the state.
        uiState.replayRoomUuid != null -> {
            Button(
                onClick = {
                    vibrate(context);
                    vm.joinReplayGame(uiState.replayRoomUuid!!)
                },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.tertiary)
            ) {
                HotText("ОТВЕТИТЬ", fontSize = 18.sp) }
        }
    }
}
