/*
 * Drives the auth screen: register and login check their input, call ApiController in
 * viewModelScope, save the account in SettingsDataStore and report progress and messages through
 * one StateFlow of AuthUiState. The stored account fields reach the state only through the init
 * collector, so nickname, uid, token and register change when the data store emits, not from the
 * API result directly. Each action sets isLoading and clears old messages first, then sets
 * isLoading back to false on both result branches.
 */
package com.quanevel.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.AuthResult
import com.quanevel.network.ApiController
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(private val dataStore: SettingsDataStore) : ViewModel() {

    /**
     * Only this class writes the state; screens read it through the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        // Keep the UI state in sync with the stored account data
        viewModelScope.launch {
            // combine waits until each of the four flows has emitted once, then reruns on any
            // change; the empty collect below is what starts it, and without it no update would
            // run.
            combine(
                dataStore.nickname,
                dataStore.registerTimestamp,
                dataStore.playerId,
                dataStore.playerToken
            ) { nick, timestamp, id , token ->
                _uiState.update {
                        // Null store values get fallbacks: a missing player id shows as "..."
                        // rather than empty, while id 42 becomes "42".
                        currentState ->
                    currentState.copy(
                        register = timestamp ?: 0,
                        nickname = nick ?: "",
                        uid = id?.toString() ?: "...",
                        token = token ?: ""

                    )
                }
            }.collect { }
        }
    }

    fun register(name: String , password : String?) {
        // A blank name such as "   " stops here without a network call and without setting
        // isLoading.
        if (name.isBlank()) {
            _uiState.update { currentState ->
                currentState.copy(
                    errorMessage = LanguageChanger.get("nickname_not_null"),
                    errorPlayerId = null
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { currentState ->
                currentState.copy(
                    isLoading = true,
                    errorMessage = null,
                    successMessage = null,
                    errorPlayerId = null
                )
            }

            val result = ApiController.register(name , password)

            when (result) {
                is AuthResult.Success -> {
                    val data = result.data
                    // Saves the server's id and token with the name as typed; the init collector
                    // then copies them into the state.
                    dataStore.saveAuthData(data.id, data.token, name , data.register.toLong())
                    dataStore.updateBalance(100)
                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            successMessage = LanguageChanger.get("success_register"),
                            loginSuccess = true
                        )
                    }
                }
                is AuthResult.Error -> {
                    // The player id from the error result goes to the screen; the blank-name path
                    // and each new attempt reset it to null.
                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            errorMessage = result.message,
                            errorPlayerId = result.playerId

                        )
                    }
                }
            }

        }
    }

    fun login(idStr: String, token: String) {
        // A non-numeric id such as "12a" parses to null and gets the same message as a blank
        // token.
        val id = idStr.toIntOrNull()
        if (id == null || token.isBlank()) {
            _uiState.update { currentState ->
                currentState.copy(
                    errorMessage = LanguageChanger.get("data_not_null")
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { currentState ->
                currentState.copy(
                    isLoading = true,
                    errorMessage = null,
                    successMessage = null
                )
            }

            val result = ApiController.login(id, token)

            when (result) {
                is AuthResult.Success -> {
                    val player = result.data.player

                    // The saved token is the one the user typed, while id, name and creation time
                    // come from the server's player record.
                    dataStore.saveAuthData(player.id, token, player.name , player.createAt)
                    dataStore.updateBalance(100)

                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            successMessage = LanguageChanger.get("success_login"),
                            loginSuccess = true
                        )
                    }
                }
                is AuthResult.Error -> {
                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Once the store emits the cleared values, the init collector replaces the account
            // fields with their fallbacks, such as "..." for uid.
            dataStore.clearAuthData()
            _uiState.update { currentState ->
                currentState.copy(
                    successMessage = LanguageChanger.get("leave_account")
                )
            }
        }
    }
}
