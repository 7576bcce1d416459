/*
 * Keeps the friends screen's data in a StateFlow of FriendsUiState for the UI to observe, and
 * sends one-off snackbar messages through a separate SharedFlow of FriendEvent. Friends and
 * received requests load in two independent coroutines in viewModelScope, each with its own
 * loading flag but sharing one errorMessage field. Accept and reject report the outcome as a
 * snackbar and reload both lists on success, while sending a request only reports.
 */
package com.quanevel.screens.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.AuthResult
import com.quanevel.network.ApiController
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FriendsViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(FriendsUiState())
    val uiState: StateFlow<FriendsUiState> = _uiState.asStateFlow()

    /**
     * With no replay or buffer, an event emitted while no collector is subscribed is lost, and
     * emit suspends until active collectors take it.
     */
    private val _eventFlow = MutableSharedFlow<FriendEvent>()
    val eventFlow: SharedFlow<FriendEvent> = _eventFlow.asSharedFlow()

    /**
     * Loading starts at construction, so the UI's first collection may already see loading flags
     * set.
     */
    init {
        loadAllData()
    }

    fun loadAllData() {
        loadFriends()
        loadFriendRequests()
    }

    fun loadFriends() {
        viewModelScope.launch {
            // Both loaders write the same errorMessage, so starting either one clears an error
            // left by the other, and the last failure to finish is the one shown.
            _uiState.update { it.copy(isLoadingFriends = true, errorMessage = null) }
            val result = ApiController.getFriends()
            when (result) {
                is AuthResult.Success -> _uiState.update { it.copy(isLoadingFriends = false, friends = result.data.friends) }
                is AuthResult.Error -> _uiState.update { it.copy(isLoadingFriends = false, errorMessage = result.message) }
            }
        }
    }

    fun loadFriendRequests() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingRequests = true, errorMessage = null) }
            val result = ApiController.getReceivedRequestsProfiles()
            when (result) {
                is AuthResult.Success -> _uiState.update { it.copy(isLoadingRequests = false, requests = result.data.requests) }
                is AuthResult.Error -> _uiState.update { it.copy(isLoadingRequests = false, errorMessage = result.message) }
            }
        }
    }

    fun sendFriendRequest(friendIdStr: String) {
        // toIntOrNull gives null for blank, non-numeric or out-of-Int-range text such as "12a" or
        // "3000000000", and no request is sent.
        val friendId = friendIdStr.toIntOrNull()
        if (friendId == null) {
            // emit suspends, so even this early rejection needs a coroutine.
            viewModelScope.launch { _eventFlow.emit(FriendEvent.ShowSnackbar(LanguageChanger.get("bad_player_id"))) }
            return
        }

        viewModelScope.launch {
            val result = ApiController.sendFriendRequest(friendId)
            when (result) {
                is AuthResult.Success -> {
                    // A Success result can still carry a server-side refusal, whose error text is
                    // shown after the localized label.
                    if (result.data.success) {
                        _eventFlow.emit(FriendEvent.ShowSnackbar(LanguageChanger.get("requests_send")))
                    } else {
                        _eventFlow.emit(FriendEvent.ShowSnackbar("${LanguageChanger.get("error_label")} ${result.data.error}"))
                    }
                }
                is AuthResult.Error -> _eventFlow.emit(FriendEvent.ShowSnackbar(result.message))
            }
        }
    }

    fun acceptRequest(friendId: Int) {
        viewModelScope.launch {
            val result = ApiController.acceptFriendRequest(friendId)
            // On Error, only the generic localized label is shown, not the error's own message.
            when (result) {
                is AuthResult.Success -> {
                    _eventFlow.emit(FriendEvent.ShowSnackbar(LanguageChanger.get("accept_player")))
                    // Reloading both lists refreshes the friends list and the pending requests
                    // together.
                    loadAllData()
                }
                is AuthResult.Error -> _eventFlow.emit(FriendEvent.ShowSnackbar(LanguageChanger.get("error_label")))
            }
        }
    }

    fun rejectRequest(friendId: Int) {
        viewModelScope.launch {
            val result = ApiController.rejectFriendRequest(friendId)
            when (result) {
                is AuthResult.Success -> {
                    _eventFlow.emit(FriendEvent.ShowSnackbar(LanguageChanger.get("request_reject")))
                    loadAllData()
                }
                is AuthResult.Error -> _eventFlow.emit(FriendEvent.ShowSnackbar(LanguageChanger.get("error_label")))
            }
        }
    }


}
