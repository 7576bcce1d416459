/*
 * Checks a trimmed nickname, sends it to the server and saves it locally only when the server
 * accepts it. Results reach the screen through a snackbar and through the MutableState flags the
 * caller observes. isLoading brackets only the network call.
 */
package com.quanevel.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.AuthResult
import com.quanevel.models.ChangeResponse
import com.quanevel.network.ApiController
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.delay

suspend fun submitNickname(
    snackbarHostState: SnackbarHostState,
    dataStore: SettingsDataStore,
    tempName: MutableState<String>,
    highlightFailure: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    highlightSuccess: MutableState<Boolean>
) {
    val nameToSend = tempName.value.trim()

    // A name that trims to fewer than two characters, such as " a " becoming "a", is refused, as
    // is any name containing the U+3164 character.
    if (nameToSend.length < 2 || nameToSend.contains("\u3164")) {
        highlightFailure.value = true
        snackbarHostState.showSnackbar(LanguageChanger.get("nickname_short"))
        // showSnackbar suspends until the snackbar is dismissed, so the failure highlight lasts
        // for the whole message and then 100 ms more.
        delay(100)
        highlightFailure.value = false
        return
    }

    isLoading.value = true
    val result = ApiController.changeNickname(nameToSend)
    isLoading.value = false

    when (result) {
        is AuthResult.Success -> {
            val response = result.data

            // A successful request can still carry a refusal, and only the status "success" counts
            // as accepted.
            if (response.status != "success") {
                highlightFailure.value = true

                snackbarHostState.showSnackbar(response.message)

                delay(1000)
                highlightFailure.value = false
                return
            }

            // The trimmed value is stored, not the raw text field.
            dataStore.setNickname(nameToSend)

            highlightSuccess.value = true
            delay(1000)
            highlightSuccess.value = false
        }

        is AuthResult.Error -> {
            highlightFailure.value = true

            snackbarHostState.showSnackbar(result.message)

            delay(1000)
            highlightFailure.value = false
        }
    }
}
