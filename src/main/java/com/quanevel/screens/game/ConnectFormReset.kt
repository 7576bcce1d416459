/*
 * Clears the view model's text, joins the typed room on a button press when not already in one,
 * then resets the press flag after a short pause.
 */
package com.quanevel.screens.game

import androidx.compose.runtime.MutableState
import com.quanevel.network.handling.GameViewModel
import kotlinx.coroutines.delay

suspend fun resetConnectForm(
    vm: GameViewModel,
    connected: Boolean,
    activeRoomUuid: String?,
    playerUuid: String,
    inputText: MutableState<String>,
    buttonPressed: MutableState<Boolean>,
) {
    vm.clearText()

    // Blank text is never sent, and either a lost connection or a missing room id allows joining.
    if (inputText.value.isNotBlank() && (!connected || activeRoomUuid == null)) {
        if (buttonPressed.value) {
            vm.connectRoom(inputText.value, playerUuid)
        }
    }

    delay(150)
    buttonPressed.value = false
}
